package com.mivalio.server;

import com.mivalio.util.FlException;

import java.util.ArrayDeque;

/**
 * Stand-in for the cluster that a server can run on: a single node, number 0, which is the root.
 * Objects sent to a node can only be sent to this node itself, and are received in order.
 */
public class ClusterData {
    private static final ArrayDeque<Object> received = new ArrayDeque<>();

    public static int getNodeNr() {
        return 0;
    }

    public static int getNrNodes() {
        return 1;
    }

    public static boolean isRoot() {
        return getNodeNr() == 0;
    }

    /** Every node's object, by node number. */
    public static Object[] allGatherObjects(Object o) throws FlException {
        return new Object[] {o};
    }

    public static synchronized void sendObject(Object o, int node) throws FlException {
        checkNode(node);
        received.add(o == null ? NULL : o);
    }

    /** The next object sent from the node; fails when none is waiting (no other node sends). */
    public static synchronized Object recvObject(int node) throws FlException {
        checkNode(node);
        Object o = received.poll();
        if (o == null)
            throw new FlException("Internal_error_cluster");
        return o == NULL ? null : o;
    }

    public static Object recvObjectFrom(int node) throws FlException {
        return recvObject(node);
    }

    /** Waits until all nodes are ready for work: with one node, at once. */
    public static void waitForWorkSignal() {
    }

    private static final Object NULL = new Object();

    private static void checkNode(int node) throws FlException {
        if (node < 0 || node >= getNrNodes()) {
            FlException e = new FlException("Internal_error_cluster");
            e.addParameterPair("Node", Integer.toString(node));
            throw e;
        }
    }
}
