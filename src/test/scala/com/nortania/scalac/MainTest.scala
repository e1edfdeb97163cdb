/*
 * Compiles small sources through `Main.process` into a fresh folder, then loads the classes and
 * calls their methods by reflection. A body that was sketched shows up as a returned
 * `NotImplementedError`, and a body that was kept shows up as its value. The tests check three
 * cases: sketching while a super-call target keeps its body, no sketching when the options turn it
 * off, and bodies kept for other reasons. A further test checks that two exceptions are caught as
 * `InvalidatedWorker` and carry empty stack traces.
 */
package com.nortania.scalac

import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class MainTest {
  import MainTest._

  /**
   * Only `typed` is expected to be sketched: `untyped` has no declared type, and `f` is the target
   * of B's `super.f`.
   */
  private val A = "A.scala" → "class A { def typed: Int = 1; def untyped = 2; def f: Int = 3 }"

  @Test def sketchesTypedBodiesButKeepsSuperCallTargets(): Unit = {
    // -Ylog:sketch makes the phase's log line appear in the captured output.
    val (ok, log, classes) = compile("-Ysketch", "-Ylog:sketch")(A, "B.scala" → "class B extends A { override def f: Int = super.f + 1 }")
    assertTrue(ok)
    assertTrue(call(classes, "A", "typed").isInstanceOf[NotImplementedError])
    assertEquals(2, call(classes, "A", "untyped"))
    assertEquals(3, call(classes, "A", "f"))
    assertTrue(log, log.contains("Sketched 1 of 3 members in A.scala"))
  }

  @Test def keepsEveryBodyWhenSketchingIsOff(): Unit = {
    // Leaving out -Ysketch and setting -Ysketch-late:never must each leave bodies intact.
    for (options ← Seq(Nil, Seq("-Ysketch", "-Ysketch-late:never"))) {
      val (ok, _, classes) = compile(options: _*)(A)
      assertTrue(ok)
      assertEquals(1, call(classes, "A", "typed"))
    }
    // A value outside always and never makes the settings report an error, so `process` fails even
    // with no sources.
    assertFalse(compile("-Ysketch-late:sometimes")()._1)
  }

  @Test def keepsBodiesThatHaveAReason(): Unit = {
    val (ok, log, classes) = compile("-Ysketch", "-Ylog:sketch")("K.scala" →
      """object js { def native = 7; def undefined(i: Int) = i }
        |sealed trait S
        |case class C(i: Int)
        |class K { self ⇒
        |  def copied = C(1).copy(i = 2).i
        |  def n: Int = js.native
        |  def u: Int = js.undefined(8)
        |  def q: Int = ???
        |  def s: String = super.toString
        |  def p(self: Int): Int = self
        |  def local: Int = { trait L; def g(l: L) = 4; g(null) }
        |  def plain: Int = 1
        |}""".stripMargin)
    assertTrue(ok)
    for ((method, value) ← Seq("copied" → 2, "n" → 7, "u" → 8, "local" → 4))
      assertEquals(method, value, call(classes, "K", method))
    assertEquals(5, call(classes, "K", "p", 5))
    assertTrue(call(classes, "K", "s").toString.startsWith("K@"))
    assertTrue(call(classes, "K", "plain").isInstanceOf[NotImplementedError])
    // `q` is already `???` and is logged as kept; `plain` should be the only body logged as
    // removed.
    assertTrue(log, log.contains("Keeping q at K.scala") && "Removing".r.findAllIn(log).size == 1)
  }

  @Test def cheapExceptionsAreInvalidatedWorkers(): Unit =
    for (exception ← Seq(InconsistentCacheReads, InconsistentSuperAccessors))
      // Each exception is caught through the trait and must have an empty stack trace.
      try throw exception catch { case e: InvalidatedWorker ⇒ assertEquals(0, e.getStackTrace.length) }
}

object MainTest {
  /** Compiles the sources through Main.process in a new folder: the result, the Console output and the classes. */
  def compile(options: String*)(sources: (String, String)*): (Boolean, String, ClassLoader) = {
    val dir = Files.createTempDirectory("sketch")
    val files = for ((name, code) ← sources) yield Files.write(dir.resolve(name), code.getBytes).toString
    val out = new ByteArrayOutputStream
    // Anything written to Console.out or Console.err while `process` runs lands in one buffer.
    val ok = Console.withOut(out)(Console.withErr(out)(Main.process((Seq("-usejavacp", "-d", dir.toString) ++ options ++ files).toArray)))
    (ok, out.toString, new URLClassLoader(Array(dir.toUri.toURL), getClass.getClassLoader))
  }

  /** Calls the method on a new instance of the class: what it returns, or what it throws. */
  def call(classes: ClassLoader, className: String, method: String, args: Int*): Any = {
    val cls = classes.loadClass(className)
    // Takes the first public method with that name and needs a public no-argument constructor. The
    // failure of the invoked method is unwrapped and returned as a value.
    try cls.getMethods.find(_.getName == method).get.invoke(cls.getConstructor().newInstance(), args.map(Int.box): _*)
    catch { case e: InvocationTargetException ⇒ e.getCause }
  }
}
