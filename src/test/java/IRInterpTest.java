/*
 * Runs IR programs end to end and checks everything they print to standard output. Each test
 * writes the source to a temporary file and runs it through the interpreter. Error tests compare
 * the messages of the exceptions that escape. Output is captured by swapping System.out for an
 * in-memory stream. A shared flag decides whether a run enters through IRInterp.main or
 * reinitialises the parser.
 */
import static org.junit.Assert.*;

import ir.ParseException;
import ir.irParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class IRInterpTest {
  /**
   * Shared by all tests and never reset, so test order decides which test goes through main.
   */
  static boolean started;

  interface Job { void run() throws Exception; }

  // Returns what the job printed.
  static String printed(Job job) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      job.run();
    } finally {
      // Restored in finally, so a failing job does not leave later tests printing into this
      // buffer.
      System.setOut(out);
    }
    // Decodes with the platform default charset.
    return buf.toString();
  }

  // Runs an IR program from a file and returns what it printed. The parser is static, so only the
  // first run goes through main; the rest re-initialise it and run the program as main does.
  static String run(String src) throws Exception {
    Path file = Files.createTempFile("prog", ".ir");
    Files.writeString(file, src);
    try {
      return printed(() -> {
        if (!started) {
          started = true;
          IRInterp.main(new String[] { file.toString() });
        } else {
          try (InputStream in = Files.newInputStream(file)) {
            irParser.ReInit(in);
            IRInterp.visit(irParser.Program());
          }
        }
      });
    } finally {
      // Deleted in finally even when the program throws, after printed has already restored
      // System.out.
      Files.delete(file);
    }
  }

  /**
   * Wraps the body in a _main function so that a test can give only instructions; "  a = 7"
   * becomes func _main() {, the line, then }.
   */
  static String main(String body) throws Exception {
    return run("func _main() {\n" + body + "\n}\n");
  }

  static String fails(String src) {
    // assertThrows returns the thrown exception, so its message can be compared; any Exception
    // subtype is accepted.
    return assertThrows(Exception.class, () -> run(src)).getMessage();
  }

  @Test
  public void runsAFileAndNeedsOne() throws Exception {
    // Comments after #, blank lines and a missing final newline are all accepted.
    assertEquals("hi\n", run("# greeting\n\nfunc _main() {\n\n  call _print(\"hi\")  # say it\n}"));
    assertEquals("You must provide an input file name.\n", printed(() -> IRInterp.main(new String[0])));
  }

  @Test
  public void arithmeticAndLogic() throws Exception {
    // %1 = -7, so %1 / 2 prints -3, not -4: division truncates toward zero; b = 7 - (-7) = 14.
    assertEquals("-3\n3\n-42\n14\nfalse\ntrue\ntrue\ntrue\nfalse\n", main(
        "  a = 7\n  %1 = -a\n  %2 = %1 / 2\n  call _print(%2)\n  %3 = a / 2\n  call _print(%3)\n"
        + "  %4 = %1 * 6\n  call _print(%4)\n  b = a - %1\n  call _print(b)\n"
        + "  %5 = true && false\n  call _print(%5)\n  %6 = %5 || true\n  call _print(%6)\n"
        + "  %7 = !%5\n  call _print(%7)\n  %8 = a == 7\n  call _print(%8)\n  %9 = a != 7\n  call _print(%9)"));
  }

  @Test
  public void controlFlow() throws Exception {
    // Counts 0..2, then takes each relation once; the bool jumps skip the prints they guard.
    assertEquals("0\n1\n2\nok\n", main(
        "  %1 = 0\nloop:\n  if %1 >= 3 goto out\n  call _print(%1)\n  %1 = %1 + 1\n  goto loop\nout:\n"
        + "  if %1 < 3 goto bad\n  if %1 <= 2 goto bad\n  if %1 > 3 goto bad\n  if %1 == 2 goto bad\n"
        + "  if %1 != 3 goto bad\n  if true == false goto bad\n  if true != true goto bad\n"
        + "  if false == false goto good\nbad:\n  call _print(\"bad\")\ngood:\n  call _print(\"ok\")"));
  }

  @Test
  public void callsKeepTheCallersTemps() throws Exception {
    // _fact overwrites %1 and %2 before returning, yet main still prints 7 for its own %1; 5! =
    // 120.
    assertEquals("120\n7\n", run(
        "func _fact(n) {\n  if n > 1 goto rec\n  return 1\nrec:\n  %1 = n - 1\n  %2 = call _fact(%1)\n"
        + "  %1 = n * %2\n  return %1\n}\n"
        + "func _main() {\n  %1 = 7\n  %2 = call _fact(5)\n  call _printInt(%2)\n  call _printInt(%1)\n}\n"));
  }

  /**
   * After the ptr store at offset 0, reading 4[%1] prints UndVal, so that store also wiped offset
   * 4; [_d] and 0[_d] name the same address.
   */
  @Test
  public void memory() throws Exception {
    // _d takes slots 0 to 7, so the first malloc starts at 8.
    assertEquals("8\n5\nUndVal\n9\n", run(
        "data _d [8]\nfunc _main() {\n  %1 = call _malloc(8)\n  call _print(%1)\n  4[%1]:int = 6\n"
        + "  [%1]:ptr = 5\n  %2 = [%1]\n  call _print(%2)\n  %3 = 4[%1]\n  call _print(%3)\n"
        + "  [_d]:int = 9\n  %4 = 0[_d]\n  call _print(%4)\n}\n"));
  }

  @Test
  public void indirectCalls() throws Exception {
    // call *_tbl() runs the item at offset 0, _one, and 8[_tbl] loads _two, so the last call gives
    // 5 + 2 = 7.
    assertEquals("3\n1\n1\n7\n", run(
        "data _tbl [16] = { _one, _two }\nfunc _one() {\n  return 1\n}\n"
        + "func _two(x) {\n  %1 = x + 2\n  return %1\n}\n"
        + "func _main() {\n  %1 = _two\n  %2 = call *%1(1)\n  call _print(%2)\n  f = _one\n"
        + "  %3 = call *f()\n  call _print(%3)\n  %4 = call *_tbl()\n  call _print(%4)\n"
        + "  %5 = 8[_tbl]\n  %6 = call *%5(5)\n  call _print(%6)\n}\n"));
  }

  @Test
  public void builtins() throws Exception {
    assertEquals("\n1\n2\ntrue\ns t\n", main(
        "  call _print()\n  call _print(1)\n  call _printInt(2)\n  call _printBool(true)\n  call _printStr(\"s t\")"));
  }

  @Test
  public void errors() throws Exception {
    // The missing entry function is reported quoted and without its underscore, and other missing
    // functions are reported unquoted.
    assertEquals("Func 'main' is not defined.", fails("func _f() {\n}\n"));
    assertEquals("Func g is not defined.", fails("func _main() {\n  call _g()\n}\n"));
    assertEquals("Temp 3 has no value.", fails("func _main() {\n  call _print(%3)\n}\n"));
    assertEquals("Var x has no value.", fails("func _main() {\n  %1 = x\n}\n"));
    assertEquals("Bad operands in Binop: %1 = 1 ADD true", fails("func _main() {\n  %1 = 1 + true\n}\n"));
    // Fails because _nope names no data block to read a function from.
    assertEquals("No data defined for _nope", fails("func _main() {\n  call *_nope()\n}\n"));
    assertThrows(ParseException.class, () -> main("  %1 = 3 +"));
  }
}
