/*
 * Runs a parsed IR program. main parses the file named on the command line, and visit(Program)
 * lays out data blocks in one flat storage list, registers every function and then runs "main".
 * Each function activation maps its labels to instruction indices and steps through its code,
 * steered by each instruction's S_NEXT, S_RETURN or jump-index result. Addresses are IntVal
 * indices into storage, and a global evaluates to a StrVal of its name that Addr and Call resolve
 * through dataMap or funcMap. Temps and labels belong to one activation and are saved and restored
 * around it, while retVal is one shared slot that Return writes and Call reads.
 */
import ir.IR;
import ir.irParser;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class IRInterp {
  // Instruction results: continue with the next instruction, or leave the function.
  // Any non-negative result is the index of the instruction to jump to.
  static final int S_NEXT   = -1;
  static final int S_RETURN = -2;
  
  @SuppressWarnings("serial")
  static class IntException extends Exception {
    public IntException(String msg) { super(msg); }
  }

  @SuppressWarnings("serial")
  static class Env extends HashMap<String, Val> {}

  abstract static class Val {}
  static class IntVal extends Val {
    int i;
    IntVal(int i) { this.i = i; }
    @Override
    public String toString() {
      return ""+i;
    }
  }
  static class BoolVal extends Val {
    boolean b;
    BoolVal(boolean b) { this.b = b; }
    @Override
    public String toString() {
      return ""+b;
    }
  }
  static class StrVal extends Val {
    String s;
    StrVal(String s) { this.s = s; }
    @Override
    public String toString() {
      return s;
    }
  }
  static class UndVal extends Val {
    @Override
    public String toString() {
      return "UndVal";
    }
  }
  /**
   * This one shared instance fills newly allocated slots and the trailing slots of a multi-slot
   * store, so reading such a slot gives UndVal rather than null.
   */
  static final UndVal UndefinedVal = new UndVal(); 
  
  /**
   * Maps each data block name to an IntVal holding the storage index of the block's first slot.
   */
  static HashMap<String, Val> dataMap;
  static HashMap<String, IR.Func> funcMap;
  static HashMap<String, Integer> labelMap;
  /**
   * Keyed by temp number; replaced by a fresh map for each function activation, so recursive calls
   * do not overwrite the caller's temps.
   */
  static HashMap<Integer, Val> tempMap;
  static ArrayList<Val> storage;
  /**
   * Written only by a Return that carries a value; a Return without one leaves the earlier value
   * here.
   */
  static Val retVal;
  
  public static void main(String[] args) throws Exception {
    if (args.length == 1) {
      FileInputStream stream = new FileInputStream(args[0]);
      new irParser(stream);
      IR.Program p = irParser.Program();
      stream.close();
      visit(p);
    } else {
      System.out.println("You must provide an input file name.");
    }
  }
  
  /**
   * Grows storage by size undefined slots and returns the index of the first one. For example,
   * with 3 slots in use, storageAlloc(2) returns 3 and leaves 5 slots. A size of 0 returns the
   * current size without growing.
   */
  static int storageAlloc(int size) {
    int loc = storage.size();
    for (int i = 0; i < size; i++) {
      storage.add(UndefinedVal);
    }
    return loc;
  }

  /**
   * The value takes only the first slot; the other type.size - 1 slots are reset to UndefinedVal.
   * loc + type.size - 1 must already be allocated, or ArrayList.set throws
   * IndexOutOfBoundsException.
   */
  static void storageSet(IR.Type type, int loc, Val val) {
    storage.set(loc, val);
    for (int i = 1; i < type.size; i++) {
      storage.set(loc + i, UndefinedVal);
    }
  }

  static Val storageGet(int loc) {
    return storage.get(loc);
  }

  /**
   * Resets every shared table, so each run starts empty. Data is laid out before any function
   * runs, and a later function with a duplicate name replaces the earlier one in funcMap.
   */
  public static void visit(IR.Program n) throws Exception {
    dataMap = new HashMap<String, Val>();
    funcMap = new HashMap<String, IR.Func>();
    labelMap = new HashMap<String, Integer>();
    tempMap = new HashMap<Integer, Val>();
    storage = new ArrayList<Val>();
    for (IR.Data d : n.data) visit(d);
    for (IR.Func f : n.funcs) funcMap.put(f.name, f);
    IR.Func f = funcMap.get("main");
    if (f == null) throw new IntException("Func 'main' is not defined.");
    visit(f, new Env());
  }

  /**
   * Binds the block name to its base index, then writes item k as a StrVal of its global name at
   * base + k * PTR.size. This requires n.size to cover all the items.
   */
  public static void visit(IR.Data n) throws Exception {
    int loc = storageAlloc(n.size);
    dataMap.put(n.name.name, new IntVal(loc));
    for (IR.Global l : n.items) {
      storageSet(IR.Type.PTR, loc, visit(l, null));
      loc += IR.Type.PTR.size;
    }
  }

  /**
   * Labels are indexed before execution starts, so a jump may target a label that appears later in
   * the code. A non-negative result jumps to the LabelDec itself, which is a no-op, and execution
   * then continues after it. Falling off the end of the code acts like a Return with no value.
   */
  static void visit(IR.Func n, Env env) throws Exception {
    HashMap<String, Integer> saved_labelMap = labelMap;
    HashMap<Integer, Val> saved_tempMap = tempMap;
    labelMap = new HashMap<String, Integer>();
    tempMap = new HashMap<Integer, Val>();
    for (int i = 0; i < n.code.length; i++) {
      if (n.code[i] instanceof IR.LabelDec) {
        labelMap.put(((IR.LabelDec) n.code[i]).name, i);
      }
    }
    for (int i = 0, next; i < n.code.length; i = (next >= 0 ? next : i+1)) {
      next = visit(n.code[i], env);
      if (next == S_RETURN) break;
    }
    labelMap = saved_labelMap;
    tempMap = saved_tempMap;
  }

  /**
   * Each instruction kind goes to its own visitor; a kind not listed here raises IntException.
   */
  static int visit(IR.Inst n, Env env) throws Exception {
    if (n instanceof IR.Binop)
      return visit((IR.Binop) n, env);
    if (n instanceof IR.Unop)
      return visit((IR.Unop) n, env);
    if (n instanceof IR.Move)
      return visit((IR.Move) n, env);
    if (n instanceof IR.Load)
      return visit((IR.Load) n, env);
    if (n instanceof IR.Store)
      return visit((IR.Store) n, env);
    if (n instanceof IR.LabelDec)
      return visit((IR.LabelDec) n, env);
    if (n instanceof IR.Jump)
      return visit((IR.Jump) n, env);
    if (n instanceof IR.CJump)
      return visit((IR.CJump) n, env);
    if (n instanceof IR.Call)
      return visit((IR.Call) n, env);
    if (n instanceof IR.Return)
      return visit((IR.Return) n, env);
    throw new IntException("Unknown Inst: " + n);
  }

  /**
   * A Dest that is neither Temp nor Id is silently ignored.
   */
  static void assign(IR.Dest dst, Val val, Env env) {
    if (dst instanceof IR.Temp) {
      tempMap.put(((IR.Temp) dst).num, val);
    } else if (dst instanceof IR.Id) {
      env.put(((IR.Id) dst).name, val);
    }
  }
  
  /**
   * Two ints allow arithmetic or comparison; two booleans allow only AND and OR; mixed operands
   * throw. Integer math follows Java rules: ADD and MUL wrap on overflow, DIV truncates toward
   * zero (-7 / 2 gives -3), and dividing by zero throws ArithmeticException.
   */
  static int visit(IR.Binop n, Env env) throws Exception {
    Val lval = visit(n.src1, env);
    Val rval = visit(n.src2, env);
    Val res = null;

    if (lval instanceof IntVal && rval instanceof IntVal) {
      int l = ((IntVal) lval).i;
      int r = ((IntVal) rval).i;
      
      if (n.op instanceof IR.ArithOP) {
        IR.ArithOP op = (IR.ArithOP)n.op;
        switch (op) {
        case ADD: res = new IntVal(l + r); break;
        case SUB: res = new IntVal(l - r); break;
        case MUL: res = new IntVal(l * r); break;
        case DIV: res = new IntVal(l / r); break;
        default:
          throw new IntException("Bad ArithOP in Binop: " + op);
        }
      } else if (n.op instanceof IR.RelOP) {
        IR.RelOP op = (IR.RelOP)n.op;
        switch (op) {
        case LT: res = new BoolVal(l <  r); break;
        case LE: res = new BoolVal(l <= r); break;
        case GT: res = new BoolVal(l >  r); break;
        case GE: res = new BoolVal(l >= r); break;
        case EQ: res = new BoolVal(l == r); break;
        case NE: res = new BoolVal(l != r); break;
        default:
          throw new IntException("Bad RelOP in Binop: " + op);
        }
      }
    } else if (lval instanceof BoolVal && rval instanceof BoolVal) {
      boolean l = ((BoolVal) lval).b;
      boolean r = ((BoolVal) rval).b;

      if (n.op instanceof IR.ArithOP) {
        IR.ArithOP op = (IR.ArithOP)n.op;
        switch (op) {
        case AND:
          res = new BoolVal(l && r);
          break;
        case OR:
          res = new BoolVal(l || r);
          break;
        default:
          throw new IntException("Bad ArithOP in Binop: " + op);
        }
      } else {
        throw new IntException("Bad OP in Binop: " + n.op);
      }
    } else {
      throw new IntException("Bad operands in Binop: " + n);
    }
    assign(n.dst, res, env);
    return S_NEXT;
  }

  /**
   * The asserts check operand types only when assertions are enabled; otherwise a wrong type shows
   * up as a ClassCastException on the cast.
   */
  static int visit(IR.Unop n, Env env) throws Exception {
    Val val = visit(n.src, env);
    Val res;
    if (n.op == IR.UOP.NEG) {
      assert (val instanceof IntVal);
      res = new IntVal(-((IntVal) val).i);
    } else if (n.op == IR.UOP.NOT) {
      assert (val instanceof BoolVal);
      res = new BoolVal(! ((BoolVal) val).b);
    } else {
      throw new IntException("Wrong op in Unop inst: " + n.op);
    }
    assign(n.dst, res, env);
    return S_NEXT;
  }

  static int visit(IR.Move n, Env env) throws Exception {
    Val val = visit(n.src, env);
    assign(n.dst, val, env);
    return S_NEXT;
  }

  /**
   * A global base is turned into its data block's base index, and any other base must already hold
   * an integer address. For example, a block at index 4 with offset 2 gives location 6.
   */
  static int visit(IR.Addr n, Env env) throws Exception {
    Val val = visit(n.base, env);
    if (val instanceof StrVal) {
      String s = ((StrVal) val).s;
      val = dataMap.get(s);
      if (val == null) throw new IntException("No data found for " + s);
    }
    assert (val instanceof IntVal);
    return ((IntVal) val).i + n.offset;
  }

  /**
   * An allocated but unwritten slot holds UndefinedVal, so the null check does not fire for it. An
   * index outside storage throws IndexOutOfBoundsException instead.
   */
  static int visit(IR.Load n, Env env) throws Exception {
    int loc = visit(n.addr, env);
    Val val = storageGet(loc);
    if (val == null) throw new IntException("No value at storage location " + loc);
    assign(n.dst, val, env);
    return S_NEXT;
  }

  /**
   * The source is evaluated before the address, and the type decides how many slots the store
   * claims.
   */
  static int visit(IR.Store n, Env env) throws Exception {
    Val val = visit(n.src, env);
    int loc = visit(n.addr, env);
    storageSet(n.type, loc, val);
    return S_NEXT;
  }

  /**
   * An unknown label name makes labelMap.get return null, and unboxing that null throws
   * NullPointerException.
   */
  static int visit(IR.Jump n, Env env) throws Exception {
    return labelMap.get(n.lab.name);
  }

  /**
   * Ints support all six relations, but booleans support only EQ and NE. Any other pairing throws,
   * and both the int and boolean cases jump to the index of the target label's LabelDec.
   */
  static int visit(IR.CJump n, Env env) throws Exception {
    Val lval = visit(n.src1, env);
    Val rval = visit(n.src2, env);
    boolean cond;
    
    if (lval instanceof IntVal && rval instanceof IntVal) {
      int l = ((IntVal) lval).i;
      int r = ((IntVal) rval).i;
      
      switch (n.op) {
      case LT: cond = l <  r; break;
      case LE: cond = l <= r; break;
      case GT: cond = l >  r; break;
      case GE: cond = l >= r; break;
      case EQ: cond = l == r; break;
      case NE: cond = l != r; break;
      default:
        throw new IntException("Wrong op in CJump: " + n.op);
      }
    } else if (lval instanceof BoolVal && rval instanceof BoolVal) {
      boolean l = ((BoolVal) lval).b;
      boolean r = ((BoolVal) rval).b;
      
      switch (n.op) {
      case EQ: cond = l == r; break;
      case NE: cond = l != r; break;
      default:
        throw new IntException("Wrong op in CJump: " + n.op);
      }
    } else {
      throw new IntException("Wrong op in CJump: " + n.op);
    }
    if (cond) {
      return labelMap.get(n.lab.name);
    } else {
      return S_NEXT;
    }
  }

  static int visit(IR.LabelDec n, Env env) throws Exception {
    return S_NEXT;
  }

  /**
   * A direct call uses the global's name. An indirect call through a global reads the first slot
   * of that data block, which visit(Data) filled with a function name. Any other indirect target
   * is evaluated and must yield a StrVal. The builtins print their first argument or allocate
   * storage. For any other name, a new Env binds the callee's parameters to arguments evaluated in
   * the caller's env: extra arguments are ignored, and too few throw
   * ArrayIndexOutOfBoundsException.
   */
  static int visit(IR.Call n, Env env) throws Exception {
    String name;
    if (!n.ind) {
      assert(n.tgt instanceof IR.Global);
      name = ((IR.Global) n.tgt).name;
    } else {
      Val target;
      if (n.tgt instanceof IR.Global) {
        IntVal val = (IntVal) dataMap.get(((IR.Global) n.tgt).name);
        if (val == null) throw new IntException("No data defined for " + n.tgt);
        target = storageGet(val.i);
        if (target == null) throw new IntException("No value at storage location " + val.i);
      } else {
        target = visit(n.tgt, env);
      }
      assert(target instanceof StrVal);
      name = ((StrVal) target).s;
    }

    if (name.equals("print")) {
      if (n.args == null || n.args.length <= 0) {
        System.out.println();
      } else {
        Val val = visit(n.args[0], env);
        System.out.println(""+val);
      }
    } else if (name.equals("printInt") || name.equals("printBool") || name.equals("printStr")) {
      assert(n.args != null && n.args.length > 0);
      Val val = visit(n.args[0], env);
      System.out.println(""+val);
    } else if (name.equals("malloc")) {
      assert(n.args != null);
      Val val = visit(n.args[0], env);
      int loc = storageAlloc(((IntVal) val).i);
      assign(n.rdst, new IntVal(loc), env);
    } else {
      IR.Func func = funcMap.get(name);
      if (func == null) throw new IntException("Func " + name + " is not defined.");
      Env newenv = new Env();
      for (int i = 0; i < func.params.length; i++) {
        String pname = func.params[i];
        Val argval = visit(n.args[i], env);
        newenv.put(pname, argval);
      }
      visit(func, newenv);
      assign(n.rdst, retVal, env);
    }
    return S_NEXT;
  }

  /**
   * Ends the current function through S_RETURN; the value is passed back to Call through the
   * shared retVal.
   */
  static int visit(IR.Return n, Env env) throws Exception {
    if (n.val != null) {
      retVal = visit(n.val, env);
    }
    return S_RETURN; 
  }
  
  /**
   * Checks the Src kinds in turn, and an unmatched kind leaves val null and throws.
   */
  static Val visit(IR.Src n, Env env) throws Exception {
    Val val = null; 
    if (n instanceof IR.Temp)
      val = visit((IR.Temp) n, env);
    if (n instanceof IR.Id)
      val = visit((IR.Id) n, env);
    if (n instanceof IR.IntLit)
      val = visit((IR.IntLit) n, env);
    if (n instanceof IR.BoolLit)
      val = visit((IR.BoolLit) n, env);
    if (n instanceof IR.StrLit)
      val = visit((IR.StrLit) n, env);
    if (n instanceof IR.Global)
      val = visit((IR.Global) n, env);
    if (val == null) throw new IntException("Src '" + n + "' has no value");
    return val;
  }
  
  static Val visit(IR.Temp n, Env env) throws Exception {
    Val val = tempMap.get(n.num);
    if (val == null) throw new IntException("Temp " + n.num + " has no value.");
    return val;
  }

  static Val visit(IR.Id n, Env env) throws Exception {
    Val val = env.get(n.name);
    if (val == null) throw new IntException("Var " + n.name + " has no value.");
    return val;
  }

  static IntVal visit(IR.IntLit n, Env env) throws Exception {
    return new IntVal(n.i);
  }

  static BoolVal visit(IR.BoolLit n, Env env) throws Exception {
    return new BoolVal(n.b);
  }

  static StrVal visit(IR.StrLit n, Env env) throws Exception {
    return new StrVal(n.s);
  }
 
  /**
   * Only Temp, Id and Global are valid call targets; an unmatched target leaves val null and
   * throws.
   */
  static Val visit(IR.CallTgt n, Env env) throws Exception {
    Val val = null; 
    if (n instanceof IR.Temp)
      val = visit((IR.Temp) n, env);
    if (n instanceof IR.Id)
      val = visit((IR.Id) n, env);
    if (n instanceof IR.Global)
      val = visit((IR.Global) n, env);
    if (val == null) throw new IntException("CallTgt '" + n + "' has no value");
    return val;
  }
  
  /**
   * Evaluates to the name, not an address, so callers must resolve it through dataMap or funcMap.
   */
  static Val visit(IR.Global n, Env env) throws Exception {
    return new StrVal(n.name);
  }
}
