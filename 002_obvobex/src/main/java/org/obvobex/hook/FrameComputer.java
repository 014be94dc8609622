package org.obvobex.hook;

import java.util.Arrays;

/**
 * Walks the bytecode block by block to find the local and stack types at each block start. It then
 * encodes those types as StackMapTable frames. Call computeFrames, then computeFrameSize, then
 * writeFrames.
 */
final class FrameComputer {

  private BasicBlock[] blocks;
  private byte[] frameBytes;
  private int frameLength;

  private int[] stackTypes;
  private int stackCount;

  private int[] localTypes;
  private int localCount;

  private BasicBlock[] pendingBlocks;
  private int pendingCount;

  private boolean wide;

  private MethodWriter writer;

  FrameComputer(MethodWriter methodWriter) {
    this.writer = methodWriter;
    blocks = null;
    stackTypes = null;
    localTypes = null;
    pendingBlocks = null;
    frameBytes = null;

    localCount = 0;
    stackCount = 0;
    pendingCount = 0;
    frameLength = 0;
    wide = false;
  }

  final void computeFrames() {
    blocks = new BasicBlock[writer.blockCount];
    int[] initialLocalTypes = MethodWriter.access$100(writer);
    for (int i = 0; i < writer.blockCount; ++i) {
      int startOffset = writer.blockStarts[i];
      // Blocks run back to back, and the last one ends at the code length.
      int endOffset = (i == writer.blockCount - 1) ? writer.codeLength : writer.blockStarts[i + 1];
      blocks[i] = new BasicBlock(i, startOffset, endOffset, initialLocalTypes);
    }

    // Map each handler block to the block where its protected range starts.
    BasicBlock[] predecessors = new BasicBlock[blocks.length];
    for (int catchIndex = 0; catchIndex < writer.handlerCount; ++catchIndex) {
      ExceptionEntry exceptionHandler = writer.handlers[catchIndex];
      short handlerStart = (short) writer.resolveOffset(exceptionHandler.startLabel);
      short handlerEnd = (short) writer.resolveOffset(exceptionHandler.handlerLabel);
      BasicBlock catchBlock = findBlock(handlerEnd);
      BasicBlock tryBlock = findBlock(handlerStart);
      predecessors[catchBlock.index()] = tryBlock;
    }

    // Map the block of each jump target entry to the block it points to.
    int[] subroutinesJumps = writer.jumpTargets.keys();
    for (int i = 0; i < subroutinesJumps.length; ++i) {
      int jumpInstruction = subroutinesJumps[i];
      int tryBlockIndex = writer.jumpTargets.get(jumpInstruction, -1);
      BasicBlock tryBlock = findBlock(tryBlockIndex);
      BasicBlock jumpBlock = findBlock(jumpInstruction);
      predecessors[jumpBlock.index()] = tryBlock;
    }

    // process the first basic block
    int[] entryLocals = MethodWriter.access$100(writer);
    // The entry block starts from the entry locals and an empty stack. It is queued directly
    // rather than through pushPending.
    blocks[0].merge(entryLocals, entryLocals.length, new int[0], 0, writer.constantPool);
    blocks[0].setVisited(true);
    pendingBlocks = new BasicBlock[] { blocks[0]};
    pendingCount = 1;
    processPending();

    for (int i = 0; i < blocks.length; ++i) {
      BasicBlock basicBlock = blocks[i];
      if (!basicBlock.isVisited()) {

        // this block was never reached by a forward traversal.
        // Transform it in an empty stack frame with a single athrow
        // instruction.
        BasicBlock block = basicBlock;
        // Blocks never reached from block 0 get a frame of their own here.
        int[] emptyArray = new int[0];
        int throwableType =
            TypeHelper
                .objectType("java/lang/Throwable", writer.constantPool);
        int[] throwableStack = new int[] { throwableType};
        int handlerIndex = 0;
        while (handlerIndex < writer.handlerCount) {
          ExceptionEntry handler = writer.handlers[handlerIndex];
          int tryStart = writer.resolveOffset(handler.startLabel);
          int tryEnd = writer.resolveOffset(handler.endLabel);
          BasicBlock blockEnd = findBlock(writer.resolveOffset(handler.handlerLabel));
          // The block takes the locals of a handler block in two cases. The first is when the
          // block's start lies strictly inside that handler's range. The second is when the range
          // starts strictly inside this block and the handler was reached. Otherwise the frame has
          // no locals.
          if ((block.startOffset() > tryStart && block.startOffset() < tryEnd)
              || ((tryStart > block.startOffset()) && (tryStart < block.endOffset()) && blockEnd.isVisited())) {
            emptyArray = blockEnd.getLocals();
            break;
          }
          handlerIndex++;
        }
        // remove exception handlers for this block
        int index = 0;
        while (index < writer.handlerCount) {
          ExceptionEntry handler = writer.handlers[index];
          int start = writer.resolveOffset(handler.startLabel);
          if (start == block.startOffset()) {
            // remove the handler from the method
            for (int next = index + 1; next < writer.handlerCount; ++next) {
              writer.handlers[next - 1] = writer.handlers[next];
            }
            writer.handlerCount--;
            // patch the index of this handler to deal with next one
            index--;
          }
          index++;
        }
        block
            .merge(emptyArray, emptyArray.length, throwableStack, throwableStack.length,
                writer.constantPool);
        // Dead code becomes nops ending in athrow, with a frame whose stack holds a Throwable, so
        // the block can still be verified. The block's length does not change, so no other offset
        // moves.
        int lastInst = block.endOffset() - 1;
        writer.code[lastInst] = (byte) 191;
        for (int inst = block.startOffset(); inst < lastInst; ++inst) {
          writer.code[inst] = 0;
        }
      }
    }

    // process the pending blocks
    processPending();
  }

  /**
   * Linear scan over half-open [start, end) ranges. It stops at the first null slot and throws for
   * any offset outside every block.
   */
  private BasicBlock findBlock(int offsetBlock) {
    for (int i = 0; i < blocks.length; i++) {
      BasicBlock current = blocks[i];
      if (current == null) {
        break;
      }
      if ((offsetBlock >= current.startOffset())
          && (offsetBlock < current.endOffset())) {
        return current;
      }
    }
    throw new IllegalArgumentException("bad offset: " + offsetBlock);
  }

  /**
   * Returns the jump target of the given instruction.
   * 
   * @param inst
   *            an instruction.
   * @return the jump target of the given instruction.
   */
  private BasicBlock getJumpTarget(int inst) {
    int opcode = writer.code[inst] & 0xFF;
    int target;
    if (opcode == 200) { // goto_w
      target = inst + readOperand(inst + 1, 4);
    } else {
      // The offset is relative to the branch itself. 2-byte offsets are made signed by the short
      // cast, so bytes FF FB at offset 10 target 5.
      target = inst + (short) readOperand(inst + 1, 2);
    }
    return findBlock(target);
  }

  /**
   * Reads 1 to 4 big-endian bytes. Results shorter than 4 bytes are unsigned.
   */
  private int readOperand(int startOffset, int sizeOffset) {
    int value = 0;
    if (sizeOffset > 4) {
      throw new IllegalArgumentException("bad operand size");
    }
    for (int i = 0; i < sizeOffset; ++i) {
      value <<= 8;
      value |= (writer.code[startOffset + i] & 0xFF);
    }
    return value;
  }

  /**
   * Process the blocks that are pending (which means reparse the instructions
   * to compute their stack).
   */
  private void processPending() {
    while (pendingCount > 0) {

      // Remove a basic block from pendingBlocks.
      BasicBlock nextBlock = pendingBlocks[--pendingCount];
      nextBlock.setPending(false);
      int[] currentLocalTypes =
          (localTypes = nextBlock.getLocals());
      int[] currentStackTypes =
          (stackTypes = nextBlock.getStack());
      localCount = currentLocalTypes.length;
      stackCount = currentStackTypes.length;

      // Parse the nextBlock basic block instructions to compute their stack.
      BasicBlock current = nextBlock;
      int curInst = current.startOffset();
      int lastOp = 0;

      while (curInst < current.endOffset()) {
        // Kept after the loop to decide whether control falls into the next block.
        lastOp = writer.code[curInst] & 0xFF;
        int op = writer.code[curInst] & 0xFF;
        int args = 0;
        switch (op) {
          case 0: // nop
          case 132: // iinc
          case 167: // goto
          case 200: // goto_w
            break;
          case 1: // aconst_null
            push(5); // null
            break;
          case 2: // iconst_m1
          case 3: // iconst_0
          case 4: // iconst_1
          case 5: // iconst_2
          case 6: // iconst_3
          case 7: // iconst_4
          case 8: // iconst_5
          case 16: // bipush
          case 17: // sipush
          case 21: // iload
          case 26: // iload_0
          case 27: // iload_1
          case 28: // iload_2
          case 29: // iload_3
            push(1); // integer
            break;
          case 9: // lconst_0
          case 10: // lconst_1
          case 22: // lload
          case 30: // lload_0
          case 31: // lload_1
          case 32: // lload_2
          case 33: // lload_3
            push(4); // long
            break;
          case 11: // fconst_0
          case 12: // fconst_1
          case 13: // fconst_2
          case 23: // fload
          case 34: // fload_0
          case 35: // fload_1
          case 36: // fload_2
          case 37: // fload_3
            push(2); // float
            break;
          case 14: // dconst_0
          case 15: // dconst_1
          case 24: // dload
          case 38: // dload_0
          case 39: // dload_1
          case 40: // dload_2
          case 41: // dload_3
            push(3); // double
            break;
          case 18: // ldc
          case 19: // ldc_w
          case 20: { // ldc2_w
            int constIndex;
            // ldc has a 1-byte index, while ldc_w and ldc2_w have 2-byte ones.
            if (op == 18) {
              constIndex = readOperand(curInst + 1, 1);
            } else {
              constIndex = readOperand(curInst + 1, 2);
            }
            // These are constant-pool tags. Any other tag, including class constants, throws.
            byte constTag = writer.constantPool.getTag(constIndex);
            switch (constTag) {
              case 3: // int
                push(1);
                break;
              case 4: // float
                push(2);
                break;
              case 5: // long
                push(4);
                break;
              case 6: // double
                push(3);
                break;
              case 8: // string
                push(TypeHelper.objectType("java/lang/String", writer.constantPool));
                break;
              default:
                throw new IllegalArgumentException("bad const type " + constTag);
            }
            break;
          }
          case 25: { // aload
            loadLocal(readOperand(curInst + 1, wide ? 2 : 1));
            break;
          }
          case 42: // aload_0
          case 43: // aload_1
          case 44: // aload_2
          case 45: { // aload_3
            loadLocal(op - 42);
            break;
          }
          // Each category-2 value is a single stack entry in this model. The first pop removes the
          // second operand, and the fall-through pops the first operand and pushes the result.
          case 46: // iaload
          case 51: // baload
          case 52: // caload
          case 53: // saload
          case 96: // iadd
          case 100: // isub
          case 104: // imul
          case 108: // idiv
          case 112: // irem
          case 120: // ishl
          case 122: // ishr
          case 124: // iushr
          case 126: // iand
          case 128: // ior
          case 130: // ixor
          case 148: // lcmp
          case 149: // fcmpl
          case 150: // fcmpg
          case 151: // dcmpl
          case 152: // dcmpg
            pop();
            // fall through
          case 116: // ineg
          case 136: // l2i
          case 139: // f2i
          case 142: // d2i
          case 145: // i2b
          case 146: // i2c
          case 147: // i2s
          case 190: // arraylength
          case 193: { // instanceof
            pop();
            push(1);
            break;
          }
          case 47: // laload
          case 97: // ladd
          case 101: // lsub
          case 105: // lmul
          case 109: // ldiv
          case 113: // lrem
          case 121: // lshl
          case 123: // lshr
          case 125: // lushr
          case 127: // land
          case 129: // lor
          case 131: // lxor
            pop();
            // fall through
          case 117: // lneg
          case 133: // i2l
          case 140: // f2l
          case 143: { // d2l
            pop();
            push(4);
            break;
          }
          case 48: // faload
          case 98: // fadd
          case 102: // fsub
          case 106: // fmul
          case 110: // fdiv
          case 114: // frem
            pop();
            // fall through
          case 118: // fneg
          case 134: // i2f
          case 137: // l2f
          case 144: { // d2f
            pop();
            push(2);
            break;
          }
          case 49: // daload
          case 99: // dadd
          case 103: // dsub
          case 107: // dmul
          case 111: // ddiv
          case 115: // drem
            pop();
            // fall through
          case 119: // dneg
          case 135: // i2d
          case 138: // l2d
          case 141: { // f2d
            pop();
            push(3);
            break;
          }
          case 50: { // aaload
            pop();
            // The array's class index sits above the 8-bit tag. Its constant-pool entry must start
            // with '[' or this throws.
            int arrayClassIndex = pop() >>> 8;
            String arrayName = (String) writer.constantPool.entryAt(arrayClassIndex);
            if (arrayName.charAt(0) != '[') {
              throw new IllegalStateException("bad array type");
            }
            String componentName = MethodWriter.access$1300(arrayName.substring(1));
            push(TypeHelper.classType(writer.constantPool.classIndex(componentName)));
            break;
          }
          case 54: { // istore
            popAndStoreLocal(readOperand(curInst + 1, wide ? 2 : 1), 1);
            break;
          }
          case 55: { // lstore
            popAndStoreLocal(readOperand(curInst + 1, wide ? 2 : 1), 4);
            break;
          }
          case 56: { // fstore
            popAndStoreLocal(readOperand(curInst + 1, wide ? 2 : 1), 2);
            break;
          }
          case 57: { // dstore
            popAndStoreLocal(readOperand(curInst + 1, wide ? 2 : 1), 3);
            break;
          }
          case 58: { // astore
            storeLocal(readOperand(curInst + 1, wide ? 2 : 1));
            break;
          }
          case 59: // istore_0
          case 60: // istore_1
          case 61: // istore_2
          case 62: { // istore_3
            popAndStoreLocal(op - 59, 1);
            break;
          }
          case 63: // lstore_0
          case 64: // lstore_1
          case 65: // lstore_2
          case 66: { // lstore_3
            popAndStoreLocal(op - 63, 4);
            break;
          }
          case 67: // fstore_0
          case 68: // fstore_1
          case 69: // fstore_2
          case 70: { // fstore_3
            popAndStoreLocal(op - 67, 2);
            break;
          }
          case 71: // dstore_0
          case 72: // dstore_1
          case 73: // dstore_2
          case 74: { // dstore_3
            popAndStoreLocal(op - 71, 3);
            break;
          }
          case 75: // astore_0
          case 76: // astore_1
          case 77: // astore_2
          case 78: { // astore_3
            storeLocal(op - 75);
            break;
          }
          // Array stores pop three entries through the fall-through chain: the value, the index
          // and the array. Two-operand branches and putfield pop two.
          case 79: // iastore
          case 80: // lastore
          case 81: // fastore
          case 82: // dastore
          case 83: // aastore
          case 84: // bastore
          case 85: // castore
          case 86: // sastore
            pop();
            // fall through
          case 159: // if_icmpeq
          case 160: // if_icmpne
          case 161: // if_icmplt
          case 162: // if_icmpge
          case 163: // if_icmpgt
          case 164: // if_icmple
          case 165: // if_acmpeq
          case 166: // if_acmpne
          case 181: // putfield
            pop();
            // fall through
          case 87: // pop
          case 153: // ifeq
          case 154: // ifne
          case 155: // iflt
          case 156: // ifge
          case 157: // ifgt
          case 158: // ifle
          case 179: // putstatic
          case 194: // monitorenter
          case 195: // monitorexit
          case 198: // ifnull
          case 199: { // ifnonnull
            pop();
            break;
          }
          case 88: { // pop2
            popLong();
            break;
          }
          case 89: { // dup
            int value = pop();
            push(value);
            push(value);
            break;
          }
          case 90: { // dup_x1
            int value1 = pop();
            int value2 = pop();
            push(value1);
            push(value2);
            push(value1);
            break;
          }
          case 91: { // dup_x2
            int value1 = pop();
            long value2 = popLong();
            push(value1);
            pushLong(value2);
            push(value1);
            break;
          }
          case 92: { // dup2
            long value = popLong();
            pushLong(value);
            pushLong(value);
            break;
          }
          case 93: { // dup2_x1
            long value1 = popLong();
            int value2 = pop();
            pushLong(value1);
            push(value2);
            pushLong(value1);
            break;
          }
          case 94: { // dup2_x2
            long value1 = popLong();
            long value2 = popLong();
            pushLong(value1);
            pushLong(value2);
            pushLong(value1);
            break;
          }
          case 95: { // swap
            int value1 = pop();
            int value2 = pop();
            push(value1);
            push(value2);
            break;
          }
          case 170: { // tableswitch
            // Pads so the switch operands start at a multiple of 4. curInst 5 gives 8, and curInst
            // 4 also gives 8.
            int alignedAddress = curInst + 1 + (3 & ~curInst);
            int low = readOperand(alignedAddress + 4, 4);
            // The length covers the default, low and high words plus (high - low + 1) offsets, so
            // high - low + 4 words after the padding. With curInst 4, low 0 and high 2, this is 4
            // * 6 + 4 = 28, and the next instruction is at 32.
            args = 4 * (readOperand(alignedAddress + 8, 4) - low + 4) + alignedAddress - curInst;
            pop();
            break;
          }
          case 172: // ireturn
          case 173: // lreturn
          case 174: // freturn
          case 175: // dreturn
          case 176: // areturn
          case 177: { // return
            // Returning leaves nothing on the stack for any later frame.
            stackCount = 0;
            break;
          }
          case 180: // getfield
            // pop the current object reference
            pop();
            // fall through
          case 178: { // getstatic
            int fieldIndex =
                readOperand(curInst + 1, 2);
            MemberRef ref =
                (MemberRef) writer.constantPool.entryAt(fieldIndex);
            String desc = ref.getDescriptor();
            push(TypeHelper
                .descriptorType(MethodWriter.access$1300(desc), writer.constantPool));
            break;
          }
          case 182: // invokevirtual
          case 183: // invokespecial
          case 184: // invokestatic
          case 185: { // invokeinterface
            int arg =
                readOperand(curInst + 1, 2);
            MemberRef method = (MemberRef) writer.constantPool.entryAt(arg);
            String methodRawType = method.getDescriptor();
            String methodName = method.getName();
            // One stack entry is popped for each unit in the upper 16 bits of this value.
            int nArgs = MethodWriter.access$1100(methodRawType) >>> 16;
            for (int i = 0; i < nArgs; ++i) {
              pop();
            }
            // Only non-static calls pop a receiver, after the arguments. An uninitialized receiver
            // is allowed only for <init>; any other method with one throws.
            if (op != 184) {
              int value = pop();
              int tag = value & 0xFF;
              if ((tag == TypeHelper.uninitializedType(0))
                  || (tag == 6)) { // uninitialized
                // or uninitialized_this
                if (!"<init>".equals(methodName)) {
                  throw new IllegalStateException(
                      "bad instance");
                }
                int newValue = (tag == 6)
                    ? TypeHelper.classType(writer.thisClass)
                    : TypeHelper.classType(readOperand((value >>> 8) + 1, 2));
                // Every copy of that exact uninitialized type, in locals or on the stack, becomes
                // the initialized type. This includes copies left by dup before the constructor
                // call.
                replaceUninitialized(value, newValue, localTypes,
                    localCount);
                replaceUninitialized(value, newValue, stackTypes,
                    stackCount);
              }
            }
            String methodArgType =
                methodRawType.substring((methodRawType.indexOf(')') + 1));
            String methodRetType = MethodWriter.access$1300(methodArgType);
            if (!methodRetType.equals("V")) {
              push(TypeHelper
                  .descriptorType(methodRetType, writer.constantPool));
            }
            break;
          }
          case 187: { // new
            push(TypeHelper.uninitializedType(curInst));
            break;
          }
          case 188: { // newarray
            pop();
            char componentOf =
                MethodWriter.access$1000(writer.code[curInst + 1]);
            push(TypeHelper.classType(
                (short) writer.constantPool.classIndex("[" + componentOf)));
            break;
          }
          case 189: { // anewarray
            int typeIndex = readOperand(curInst + 1, 2);
            String classDesc =
                (String) writer.constantPool.entryAt(typeIndex);
            pop();
            push(TypeHelper.objectType(
                "[L" + classDesc + ';',
                writer.constantPool));
            break;
          }
          case 191: { // athrow
            int thrown = pop();
            // Only the thrown value stays on the stack.
            stackCount = 0;
            push(thrown);
            break;
          }
          case 192: { // checkcast
            pop();
            int typeIndex = readOperand(curInst + 1, 2);
            push(TypeHelper.classType(typeIndex));
            break;
          }
          case 196: { // wide
            wide = true;
            break;
          }
          case 171: { // lookupswitch
            int alignedAddress = curInst + 1 + (3 & ~curInst);
            // Default and pair-count words, then one 8-byte pair per match.
            args = 8 * (readOperand(alignedAddress + 4, 4) + 1) + alignedAddress - curInst;
            pop();
            break;
          }
          default: {
            throw new IllegalArgumentException("bad opcode: " + op);
          }
        }
        // The length is taken while wide is still set, so the instruction after wide is measured
        // with its wider operand. The flag is cleared only after that instruction.
        if (args == 0) {
          args = MethodWriter.instructionLength(op, wide);
        }
        if (wide && op != 196) {
          wide = false;
        }
        boolean endsBlock;
        switch (op) {
          case 153: // ifeq
          case 154: // ifne
          case 155: // iflt
          case 156: // ifge
          case 157: // ifgt
          case 158: // ifle
          case 159: // if_icmpeq
          case 160: // if_icmpne
          case 161: // if_icmplt
          case 162: // if_icmpge
          case 163: // if_icmpgt
          case 164: // if_icmple
          case 165: // if_acmpeq
          case 166: // if_acmpne
          case 167: // goto
          case 198: // ifnull
          case 199: // ifnonnull
          case 200: { // goto_w
            endsBlock = true;
            break;
          }
          default: {
            endsBlock = false;
            break;
          }
        }
        if (endsBlock) {
          mergeIntoBlock(getJumpTarget(curInst));
        } else if (op == 170) {
          // merge into the default target and every table target
          int alignedAddress =
              curInst + 1
                  + (3 & ~curInst);
          int targetAddress =
              curInst
                  + readOperand(alignedAddress, 4);
          // Merges the default target first, then each of the high - low + 1 table targets.
          mergeIntoBlock(findBlock(targetAddress));
          int l = readOperand(alignedAddress + 4, 4);
          int r = readOperand(alignedAddress + 8, 4);
          int count = (r - l + 1);
          int currentOffset = alignedAddress + 12;
          for (int j = 0; j < count; ++j) {
            int caseAddr =
                curInst
                    + readOperand(
                        (currentOffset + 4 * j), 4);
            mergeIntoBlock(findBlock(caseAddr));
          }
        } else if (op == 171) {
          // merge into the default target and every pair target
          int alignedAddress = curInst + 1 + (3 & ~curInst);
          mergeIntoBlock(findBlock(curInst + readOperand(alignedAddress, 4)));
          int pairs = readOperand(alignedAddress + 4, 4);
          for (int j = 0; j < pairs; ++j) {
            mergeIntoBlock(findBlock(curInst + readOperand(alignedAddress + 12 + 8 * j, 4)));
          }
        }

        // push the handlers whose range covers this instruction.
        {
          for (int catchIndex = 0; catchIndex < writer.handlerCount; ++catchIndex) {
            ExceptionEntry handler = writer.handlers[catchIndex];
            int handlerStart = writer.resolveOffset(handler.startLabel);
            int handlEnd = writer.resolveOffset(handler.endLabel);
            if (((curInst < handlerStart)) || (curInst >= handlEnd)) {
              continue;
            }
            BasicBlock blockHandler = findBlock(writer
                .resolveOffset(handler.handlerLabel));
            int handlerType;
            if (handler.catchType == 0) {
              handlerType = TypeHelper.classType(writer.constantPool
                  .classIndex("java/lang/Throwable"));
            } else {
              handlerType = TypeHelper.classType(handler.catchType);
            }
            // Every instruction inside a handler's [start, end) range merges its resulting locals
            // into the handler block, with a stack holding only the caught type. A catchType of 0
            // stands for Throwable. The handler is queued when the merge changes it or it was not
            // reached before.
            if (blockHandler
                .merge(localTypes, localCount, new int[] { handlerType},
                    1, writer.constantPool) || !blockHandler.isVisited()) {
              pushPending(blockHandler);
            }
          }
        }
        curInst += args;
      }

      /* If block has default control flow (next basic block), merge into it. */
      boolean hasDefaultControlFlow;
      // Returns, athrow, goto and switches do not fall through. Every other last opcode, including
      // conditional branches, also merges into the block that follows by index.
      switch (lastOp) {
        case 167: // goto
        case 170: // tableswitch
        case 171: // lookupswitch
        case 172: // ireturn
        case 173: // lreturn
        case 174: // freturn
        case 175: // dreturn
        case 176: // areturn
        case 177: // return
        case 191: // athrow
        case 200: { // goto_w
          hasDefaultControlFlow = false;
          break;
        }
        default: {
          hasDefaultControlFlow = true;
          break;
        }
      }
      if (hasDefaultControlFlow) {
        int nextIndex = current.index() + 1;
        // The last block has no following block to fall into.
        if (nextIndex < blocks.length) {
          mergeIntoBlock(blocks[nextIndex]);
        }
      }
    }
  }

  /**
   * Merges the current locals and stack into the given block and queues it
   * if that changed its state.
   * 
   * @param successorBasicBlock
   *            the basic block to merge current stack and localTypes with
   */
  private void mergeIntoBlock(BasicBlock successorBasicBlock) {
    if (successorBasicBlock
        .merge(localTypes, localCount,
            stackTypes, stackCount, writer.constantPool)) {
      pushPending(successorBasicBlock);
    }
  }

  /**
   * Queues the given basic block unless it is already pending.
   * 
   * @param handlerBlock
   *            the block to queue
   */
  private void pushPending(BasicBlock handlerBlock) {
    // The pending flag keeps a block from being queued twice. Blocks are taken from the end, so
    // the last one queued is processed next.
    if (handlerBlock.isPending()) {
      return;
    }
    handlerBlock.setPending(true);
    handlerBlock.setVisited(true);
    int l = pendingCount;
    if (l == pendingBlocks.length) {
      // Doubles the capacity, so the initial single slot grows to 2, then 4.
      BasicBlock temp[] = new BasicBlock[(l << 1)];
      System.arraycopy(pendingBlocks, 0, temp, 0, l);
      pendingBlocks = temp;
    }
    pendingBlocks[pendingCount++] = handlerBlock;
  }

  /**
   * Adds the type of the given local var to the stack.
   * 
   * @param index
   *            the local var index.
   */
  private void loadLocal(int index) {
    // An index past the known locals reads as 0. That tag, like any other non-reference tag,
    // throws.
    int type = index < localCount
        ? localTypes[index]
        : 0;
    int tag = type & 0xFF;
    // Accepted tags are 7 (object), 6 (uninitialized this), 8 (uninitialized) and 5 (null).
    if (tag != 7 && tag != 6 && tag != 8 && tag != 5) {
      // only reference-like types may be loaded here
      throw new IllegalStateException(
          "bad local variable type: " + type + " at index: " + index);
    }
    push(type);
  }

  private void storeLocal(int index) {
    setLocal(index, pop());
  }

  /**
   * Sets the type of the given local var. Pop value from stack.
   * 
   * @param index
   *            the local var index.
   * @param type
   *            the type of this local var.
   */
  private void popAndStoreLocal(int index, int type) {
    pop();
    setLocal(index, type);
  }

  private static void replaceUninitialized(
      int oldInitializedType,
      int initializedType,
      int[] types,
      int count) {
    for (int i = 0; i < count; ++i) {
      if (types[i] == oldInitializedType) {
        types[i] = initializedType;
      }
    }
  }

  /**
   * Sets the type of the given local var.
   * 
   * @param index
   *            the local var index.
   * @param type
   *            the type of this local var.
   */
  private void setLocal(int index, int type) {
    // be sure to grow localTypes array before storing the type to it
    if (index >= localCount) {
      int[] oldLocals = localTypes;
      localTypes = new int[(index + 1)];
      System.arraycopy(oldLocals, 0, localTypes, 0, localCount);
      localCount = (index + 1);
    }
    localTypes[index] = type;
  }

  /**
   * Pushes a new type onto the stack.
   * 
   * @param type
   *            the type of the stack element to be pushed.
   */
  private void push(int type) {
    // Grows to double the size, with a minimum of 4, so a zero-length stack first grows to 4.
    if (stackCount == stackTypes.length) {
      int[] oldStack = stackTypes;
      stackTypes = new int[Math.max((stackCount << 1), 4)];
      System.arraycopy(oldStack, 0, stackTypes, 0, stackCount);
    }
    stackTypes[stackCount++] = type;
  }

  /**
   * Popping an empty stack throws ArrayIndexOutOfBoundsException.
   */
  private int pop() {
    return stackTypes[--stackCount];
  }

  /**
   * Pushes one or two types packed into a long onto the stack.
   * 
   * @param type1
   *            the packed types to be pushed.
   */
  private void pushLong(long type1) {
    // Undoes popLong: the low half is pushed first so it ends up deeper. A zero high half is read
    // as a single value, so only one entry is pushed.
    push((int) (type1 & 0xFFFFFFL));
    long high = type1 >>> 32;
    if (high != 0L) {
      push((int) (high & 0xFFFFFFL));
    }
  }

  /**
   * Takes one category-2 type alone, or packs two category-1 types: the top one in the high 32
   * bits and the one beneath it in the low 24 bits. For a stack [A, B] with B on top, the result
   * is B << 32 | A, and pushLong then restores A before B.
   */
  private long popLong() {
    int type1;
    if (TypeHelper
        .isCategory2(type1 = pop())) {
      return type1;
    }
    return ((long) type1) << 32 | pop() & 0xFFFFFF;
  }

  final int computeFrameSize() {
    // Worst-case room for one full_frame per block after the first. That is 7 header bytes, plus
    // up to 3 bytes (tag and u2) per local and per stack slot. For example, 3 blocks with
    // maxLocals 2 and maxStack 1 give 2 * (7 + 6 + 3) = 32 bytes. frameLength is never reset, so
    // this must be called only once.
    frameBytes =
        new byte[((blocks.length - 1) *
            (7 + (writer.maxLocals * 3) + (writer.maxStack * 3)))];

    BasicBlock currentEntry = blocks[0];
    int[] previousLocalTypes = currentEntry.getFrameLocals();
    int previousOffset = -1;

    for (int blockNumber = 1; blockNumber < blocks.length; ++blockNumber) {
      BasicBlock entry = blocks[blockNumber];
      int[] currentLocalTypes = entry.getFrameLocals();

      int[] currentStackTypes = entry.getStack();

      // stack frameBytes for this block
      int offsetDelta = entry.startOffset() - previousOffset - 1;

      if (currentStackTypes.length == 0) {
        // if there is no stack
        final int mLocalTypes = previousLocalTypes.length > currentLocalTypes.length
            ? currentLocalTypes.length
            : previousLocalTypes.length;
        final int nbModif =
            Math.abs(previousLocalTypes.length - currentLocalTypes.length);
        int countEquals = 0;
        for (; (countEquals < mLocalTypes)
            && (previousLocalTypes[countEquals] == currentLocalTypes[countEquals]); countEquals++) {
          ;
        }
        // Identical locals with an empty stack. Deltas up to 63 fit in the frame byte itself;
        // larger ones use 251 with a u2 delta.
        if ((countEquals == currentLocalTypes.length) && (nbModif == 0)) {
          if (offsetDelta <= 63) {
            // same_frame
            frameBytes[frameLength++] = /* SAME */(byte) offsetDelta;
          } else {
            // same_frame_extended
            frameBytes[frameLength++] = (byte) 251;
            frameLength =
                MethodWriter.putShort(offsetDelta, frameBytes, frameLength);
          }
        } else if ((countEquals == currentLocalTypes.length) && (nbModif <= 3)) {
          // drop (nbModif values) from locals (chop_frame)
          int actualStack = 251 - nbModif;
          frameBytes[frameLength++] = (byte) actualStack; // Deleted infos
          frameLength =
              MethodWriter.putShort(offsetDelta, frameBytes, frameLength);
        } else if ((countEquals == previousLocalTypes.length) && (nbModif <= 3)) {
          // add (nbModif values) in locals (append_frame)
          int st = currentLocalTypes.length - nbModif;
          frameBytes[frameLength++] =
              (byte) (/* APPEND */251 + nbModif); // Added
          frameLength =
              MethodWriter.putShort(offsetDelta, frameBytes, frameLength);
          frameLength = writeTypes(currentLocalTypes, st);
        } else {
          writeFullFrame(currentLocalTypes, currentStackTypes, offsetDelta);
        }
      } else if (currentStackTypes.length == 1) {
        // if there is just 1 element in stack
        if (Arrays.equals(previousLocalTypes, currentLocalTypes)) {
          if (offsetDelta <= 63) {
            // same_locals_1_stack_item_frame
            frameBytes[frameLength++] =
                (byte) (64 + offsetDelta);
          } else {
            // same_locals_1_stack_item_frame_extended
            frameBytes[frameLength++] =
                (byte) (/* SAME1 */247);
            frameLength =
                MethodWriter.putShort(offsetDelta, frameBytes,
                    frameLength);
          }
          writeType(currentStackTypes[0]);
        } else {
          writeFullFrame(currentLocalTypes, currentStackTypes, offsetDelta);
        }
      } else {
        // if there are more than 1 elements in the stack -> full frame
        writeFullFrame(currentLocalTypes, currentStackTypes, offsetDelta);
      }
      // Each frame is encoded relative to the locals and offset of the frame before it.
      previousLocalTypes = currentLocalTypes;
      previousOffset = entry.startOffset();
    }

    return frameLength
        + 2;
  }

  final int writeFrames(byte[] buffer, int startOffset) {
    // The attribute length counts the 2-byte entry count plus the frame bytes. It is the same
    // figure computeFrameSize returns. This must run after computeFrameSize, which fills
    // frameBytes and frameLength.
    startOffset =
        MethodWriter.putInt((frameLength + 2), buffer, startOffset);
    startOffset =
        MethodWriter.putShort((blocks.length - 1), buffer, startOffset);
    System.arraycopy(frameBytes, 0, buffer, startOffset, frameLength);
    startOffset += frameLength;
    return startOffset;
  }

  /**
   * full_frame: tag 255, a u2 delta, then the local count and types, then the stack count and
   * types.
   */
  private void writeFullFrame(int[] frameLocals, int[] frameStack, int offsetDelta) {
    // full_frame
    frameBytes[frameLength++] =
        (byte) 255;
    frameLength =
        MethodWriter.putShort(offsetDelta, frameBytes, frameLength);
    frameLength =
        MethodWriter.putShort(frameLocals.length, frameBytes, frameLength);
    frameLength = writeTypes(frameLocals, 0);
    frameLength =
        MethodWriter.putShort(frameStack.length, frameBytes, frameLength);
    frameLength = writeTypes(frameStack, 0);
  }

  private int writeTypes(int[] bytecodeTypes, int offset) {
    for (int i = offset; i < bytecodeTypes.length; i++) {
      frameLength = writeType(bytecodeTypes[i]);
    }
    return frameLength;
  }

  /**
   * Writes a single type from the given bytecode type entry.
   * 
   * @param bytecodeType
   *            Code for the type (see {@link TypeHelper}).
   */
  private int writeType(int bytecodeType) {
    int t = bytecodeType;
    int tag = t & 0xFF;
    frameBytes[frameLength++] = (byte) tag;
    // Object and uninitialized entries carry a u2 made from the bits above the tag. For
    // uninitialized entries this is the offset that new recorded through
    // uninitializedType(curInst).
    if (tag == 7 || tag == 8) {
      // object or uninitialized: followed by a two-byte index or offset
      frameLength =
          MethodWriter.putShort(((t) >>> 8), frameBytes, frameLength);
    }
    return frameLength;
  }
}
