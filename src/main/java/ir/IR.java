/*
 * Defines the node classes of a tree-shaped intermediate representation: a Program holds data
 * blocks and functions, and each function is a flat array of instructions. Instructions refer to
 * operands through the marker interfaces Src, Dest and CallTgt, and the interfaces an operand
 * class implements decide where it may appear. Temps and ids can be read, written and called
 * through, globals can only be read or called, and literals can only be read. Control flow is
 * carried by label declarations placed inside the code array and by jumps that name them.
 */
package ir;

// The IR tree that irParser builds and IRInterp runs.
public class IR {
  public static class Program {
    public Data[] data;
    public Func[] funcs;
    public Program(Data[] data, Func[] funcs) { this.data = data; this.funcs = funcs; }
  }

  // A data block of size slots; its items are function globals, one per PTR.size stride.
  public static class Data {
    public Global name;
    public int size;
    /**
     * A block can be declared without items, as data _d [8] in the tests; with _tbl [16] = { _one,
     * _two }, _two sits at offset 8.
     */
    public Global[] items;
    public Data(Global name, int size, Global[] items) { this.name = name; this.size = size; this.items = items; }
  }

  public static class Func {
    public String name;
    /**
     * Parameter names, which the body then reads as Ids, as n in _fact(n).
     */
    public String[] params;
    public Inst[] code;
    public Func(String name, String[] params, Inst[] code) { this.name = name; this.params = params; this.code = code; }
  }

  public enum Type {
    /**
     * Sizes share units with Addr offsets; PTR is 8, so the second item of a data block is at
     * offset 8.
     */
    BOOL(1), INT(4), PTR(8);
    public final int size;
    Type(int size) { this.size = size; }
  }

  /**
   * Groups both operator enums so that a Binop can hold either kind; a relational Binop such as a
   * == 7 yields a bool, while CJump accepts only RelOP.
   */
  public interface BOP {}
  public enum ArithOP implements BOP { ADD, SUB, MUL, DIV, AND, OR }
  public enum RelOP implements BOP { EQ, NE, LT, LE, GT, GE }
  public enum UOP { NEG, NOT }

  public abstract static class Inst {}

  public static class Binop extends Inst {
    public BOP op;
    public Dest dst;
    public Src src1, src2;
    public Binop(BOP op, Dest dst, Src src1, Src src2) { this.op = op; this.dst = dst; this.src1 = src1; this.src2 = src2; }
    /**
     * Prints the source form with the enum name, e.g. %1 = 1 ADD true, which is the text the
     * interpreter's error message embeds.
     */
    public String toString() { return dst + " = " + src1 + " " + op + " " + src2; }
  }

  public static class Unop extends Inst {
    public UOP op;
    public Dest dst;
    public Src src;
    public Unop(UOP op, Dest dst, Src src) { this.op = op; this.dst = dst; this.src = src; }
  }

  public static class Move extends Inst {
    public Dest dst;
    public Src src;
    public Move(Dest dst, Src src) { this.dst = dst; this.src = src; }
  }

  public static class Load extends Inst {
    public Dest dst;
    public Addr addr;
    public Load(Dest dst, Addr addr) { this.dst = dst; this.addr = addr; }
  }

  public static class Store extends Inst {
    /**
     * The width of the value written at addr, as in [%1]:ptr = 5.
     */
    public Type type;
    public Addr addr;
    public Src src;
    public Store(Type type, Addr addr, Src src) { this.type = type; this.addr = addr; this.src = src; }
  }

  /**
   * Marks a jump target inside the code array; Jump and CJump refer to it through a Label with the
   * same name string.
   */
  public static class LabelDec extends Inst {
    public String name;
    public LabelDec(String name) { this.name = name; }
  }

  public static class Jump extends Inst {
    public Label lab;
    public Jump(Label lab) { this.lab = lab; }
  }

  public static class CJump extends Inst {
    public RelOP op;
    public Src src1, src2;
    public Label lab;
    public CJump(RelOP op, Src src1, Src src2, Label lab) { this.op = op; this.src1 = src1; this.src2 = src2; this.lab = lab; }
  }

  // ind: the target holds the function's name; rdst is null when the result is not kept.
  public static class Call extends Inst {
    public boolean ind;
    public CallTgt tgt;
    public Src[] args;
    public Dest rdst;
    public Call(boolean ind, CallTgt tgt, Src[] args, Dest rdst) { this.ind = ind; this.tgt = tgt; this.args = args; this.rdst = rdst; }
  }

  // val is null when nothing is returned.
  public static class Return extends Inst {
    public Src val;
    public Return(Src val) { this.val = val; }
  }

  /**
   * Written offset[base] in source, e.g. 4[%1], and [%1] has offset 0; base is a Src, so it may be
   * a temp, an id or a global.
   */
  public static class Addr {
    public Src base;
    public int offset;
    public Addr(Src base, int offset) { this.base = base; this.offset = offset; }
  }

  public static class Label {
    public String name;
    public Label(String name) { this.name = name; }
  }

  public interface Src {}
  public interface Dest {}
  public interface CallTgt {}

  public static class Temp implements Src, Dest, CallTgt {
    public int num;
    public Temp(int num) { this.num = num; }
    public String toString() { return "%" + num; }
  }

  public static class Id implements Src, Dest, CallTgt {
    public String name;
    public Id(String name) { this.name = name; }
    public String toString() { return name; }
  }

  /**
   * Names a function or data block and prints with the leading underscore used in source; it is
   * not a Dest, so a global can never be assigned.
   */
  public static class Global implements Src, CallTgt {
    public String name;
    public Global(String name) { this.name = name; }
    public String toString() { return "_" + name; }
  }

  public static class IntLit implements Src {
    public int i;
    public IntLit(int i) { this.i = i; }
    public String toString() { return "" + i; }
  }

  public static class BoolLit implements Src {
    public boolean b;
    public BoolLit(boolean b) { this.b = b; }
    public String toString() { return "" + b; }
  }

  public static class StrLit implements Src {
    public String s;
    public StrLit(String s) { this.s = s; }
    public String toString() { return "\"" + s + "\""; }
  }
}
