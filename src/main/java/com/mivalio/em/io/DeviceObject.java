/*
 * Parses one netlist device statement into a name, a type, upper-cased terminal names, an optional
 * model name and parameters, then checks identifiers, adds itself as a variable to a block, and
 * maps terminal names to the pins of its model. connectNode records bound terminal positions in
 * connectedPins, so a node name listed twice binds successive pins; clearConnections resets that
 * state before reconnecting.
 */
package com.mivalio.em.io;

import com.mivalio.api.server.Variables;
import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Mod;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class DeviceObject implements SpiceConstants {
    protected String deviceType;
    protected String deviceName;
    protected FlStringList nodes2;
    protected String modelName;
    protected Variables params;
    protected FlIntList connectedPins;

    public DeviceObject(String com, Statement stat, int nodes, String modName) throws FlException {
        this(stat.getCommand(), com, stat, nodes, modName);
    }

    public DeviceObject(String type, String com, Statement stat, int nodes, String modName) throws FlException {
        this.deviceName = stat.getKey();
        this.deviceType = type;
        this.nodes2 = new FlStringList();
        this.params = new Variables();
        if (nodes > stat.tokenCount())
            throw new FlException("Device_x_contains_too_few_terminals#" + this.deviceName);
        this.connectedPins = new FlIntList(nodes);
        int pos;
        for (pos = 0; pos < nodes; ++pos)
            this.nodes2.add(stat.getTokenUpper(pos));
        // With no tokens after the terminals, modelName stays null.
        if (pos < stat.tokenCount()) {
            // A token with no normalized value is read as the model name; otherwise the default
            // modName applies and this token is parsed as a parameter.
            if (stat.getNormalizedToken(pos) == null) {
                this.modelName = stat.getTokenUpper(pos++);
            } else {
                this.modelName = modName;
            }
            int j;
            j = 0;
            while (pos < stat.tokenCount()) {
                String[] assignment = stat.getAssignment(pos);
                if (assignment[0].equals("#")) {
                    if (com != null) {
                        // Bare values go under com, then com0, com1 and so on; they are dropped
                        // when com is null.
                        String key = this.params.contains(com) ? new StringBuffer().append(com).append(j++).toString() : com;
                        this.params.set(key, stat.getNormalizedToken(pos));
                        this.params.setDimension(com, getDeviceTypeName());
                    }
                } else {
                    this.params.set(assignment[0], assignment[1]);
                }
                ++pos;
            }
        }
    }

    public String getDeviceTypeName() {
        return SpiceConstants.units[Statement.deviceNr(this.deviceType)];
    }

    public FlStringList getNodes() {
        return this.nodes2;
    }

    public String getName() {
        return this.deviceName;
    }

    public void validate() throws FlException {
        boolean valid = isIdentifier(this.deviceName);
        for (int i = 0; i < this.nodes2.size(); ++i)
            valid &= isIdentifier(this.nodes2.get(i));
        if (!valid)
            throw new FlException("Invalid_identifier_for_device#" + this.deviceName);
    }

    public static boolean isIdentifier(String s) {
        // Prefixing x means a name starting with a digit is tested as the tail of a variable name.
        return FlStringUtil.isVariableName(new StringBuffer().append("x").append(s).toString());
    }

    public BlockVar addToBlock(Block block) throws FlException {
        BlockVar bv = new BlockVar(this.deviceName, this.modelName);
        // A Mod is attached only when the device has parameters, each added by short name and
        // scalar value.
        if (this.params.size() > 0) {
            Mod mod = new Mod();
            for (int i = 0; i < this.params.size(); ++i) {
                String name = this.params.getShortName(i);
                mod.add(name, this.params.getScalarValue(name));
            }
            bv.setMod(mod);
        }
        block.addVar(bv);
        return bv;
    }

    public String connectNode(String node, FlHashMap modelMap) throws FlException {
        BlockElement model = (BlockElement)modelMap.get(this.modelName);
        if (model == null)
            throw new FlException("The_subcircuit_or_model_named_x_was_not_found#" + this.modelName);
        String[] pins = model.getPinNames();
        int i;
        // Find the first pin with this node name that is not yet connected
        for (i = 0; (i < this.nodes2.size()) && (!this.nodes2.get(i).equals(node) || this.connectedPins.contains(i)); ++i);
        // Also fails when the matched terminal index lies beyond the model's pin list.
        if ((i == this.nodes2.size()) || (i >= pins.length))
            throw new FlException("Node_x_not_found_or_device_pin_already_connected_to_a_different_node#" + node);
        connectedPins.add(i);
        // The result has the form deviceName.pinName.
        return new StringBuffer().append(this.deviceName).append('.').append(pins[i]).toString();
    }

    public void clearConnections() {
        connectedPins.clear();
    }
}
