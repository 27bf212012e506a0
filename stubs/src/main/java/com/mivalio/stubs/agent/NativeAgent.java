// Stand-in for the program's native library: a Java agent that gives the project's native methods Java bodies.
package com.mivalio.stubs.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * At class load, every {@code native} method of a class under {@code com/mivalio/} (except the
 * stand-in's own {@code com/mivalio/stubs/}) gets a body that packs the receiver, the class, the
 * method name and descriptor and the boxed arguments into one {@link NativeBridge#call} and
 * unboxes its result.
 */
public class NativeAgent {

  private static final String BRIDGE = "com/mivalio/stubs/agent/NativeBridge";
  private static final String CALL_DESC =
      "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;";

  public static void premain(String args, Instrumentation inst) {
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
          ProtectionDomain domain, byte[] bytes) {
        if (name == null || !name.startsWith("com/mivalio/") || name.startsWith("com/mivalio/stubs/")) {
          return null;
        }
        try {
          return rewrite(bytes);
        } catch (RuntimeException | LinkageError e) {
          // A failing transformer is silently ignored by the JVM; say so instead.
          System.err.println("NativeAgent: could not rewrite " + name + ": " + e);
          return null;
        }
      }
    });
  }

  /** Returns the class with bodies for its native methods, or null when it has none. */
  static byte[] rewrite(byte[] bytes) {
    ClassReader reader = new ClassReader(bytes);
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    boolean[] changed = new boolean[1];
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      private String owner;

      @Override
      public void visit(int version, int access, String name, String signature, String superName,
          String[] interfaces) {
        owner = name;
        super.visit(version, access, name, signature, superName, interfaces);
      }

      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature,
          String[] exceptions) {
        if ((access & Opcodes.ACC_NATIVE) == 0) {
          return super.visitMethod(access, name, desc, signature, exceptions);
        }
        changed[0] = true;
        // Clearing ACC_NATIVE makes the JVM run the body that visitEnd emits, in place of linking
        // the method to native code through JNI; with no native library there, the call would end
        // in an UnsatisfiedLinkError.
        MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, signature, exceptions);
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        return new MethodVisitor(Opcodes.ASM9, mv) {
          @Override
          public void visitEnd() {
            emitBody(mv, owner, name, desc, isStatic);
            super.visitEnd();
          }
        };
      }
    }, 0);
    return changed[0] ? writer.toByteArray() : null;
  }

  private static void emitBody(MethodVisitor mv, String owner, String name, String desc, boolean isStatic) {
    mv.visitCode();
    if (isStatic) {
      mv.visitInsn(Opcodes.ACONST_NULL);
    } else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
    }
    mv.visitLdcInsn(Type.getObjectType(owner));
    mv.visitLdcInsn(name);
    mv.visitLdcInsn(desc);
    Type[] args = Type.getArgumentTypes(desc);
    mv.visitLdcInsn(args.length);
    mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    int slot = isStatic ? 0 : 1;
    for (int i = 0; i < args.length; i++) {
      mv.visitInsn(Opcodes.DUP);
      mv.visitLdcInsn(i);
      mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), slot);
      box(mv, args[i]);
      mv.visitInsn(Opcodes.AASTORE);
      slot += args[i].getSize();
    }
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE, "call", CALL_DESC, false);
    Type ret = Type.getReturnType(desc);
    unbox(mv, ret);
    mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
    mv.visitMaxs(0, 0);
  }

  private static void box(MethodVisitor mv, Type t) {
    String w = wrapper(t);
    if (w != null) {
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, w, "valueOf", "(" + t.getDescriptor() + ")L" + w + ";", false);
    }
  }

  private static void unbox(MethodVisitor mv, Type t) {
    switch (t.getSort()) {
      case Type.VOID:
        mv.visitInsn(Opcodes.POP);
        return;
      case Type.BOOLEAN:
        mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Boolean");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false);
        return;
      case Type.CHAR:
        mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Character");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Character", "charValue", "()C", false);
        return;
      case Type.BYTE:
      case Type.SHORT:
      case Type.INT:
        numberValue(mv, "intValue", "I");
        if (t.getSort() == Type.BYTE) {
          mv.visitInsn(Opcodes.I2B);
        } else if (t.getSort() == Type.SHORT) {
          mv.visitInsn(Opcodes.I2S);
        }
        return;
      case Type.LONG:
        numberValue(mv, "longValue", "J");
        return;
      case Type.FLOAT:
        numberValue(mv, "floatValue", "F");
        return;
      case Type.DOUBLE:
        numberValue(mv, "doubleValue", "D");
        return;
      default:
        mv.visitTypeInsn(Opcodes.CHECKCAST, t.getInternalName());
    }
  }

  private static void numberValue(MethodVisitor mv, String method, String d) {
    mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Number");
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Number", method, "()" + d, false);
  }

  private static String wrapper(Type t) {
    switch (t.getSort()) {
      case Type.BOOLEAN: return "java/lang/Boolean";
      case Type.CHAR: return "java/lang/Character";
      case Type.BYTE: return "java/lang/Byte";
      case Type.SHORT: return "java/lang/Short";
      case Type.INT: return "java/lang/Integer";
      case Type.LONG: return "java/lang/Long";
      case Type.FLOAT: return "java/lang/Float";
      case Type.DOUBLE: return "java/lang/Double";
      default: return null;
    }
  }
}
