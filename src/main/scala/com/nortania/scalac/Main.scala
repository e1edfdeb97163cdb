/*
 * Parses the arguments into `Settings` and builds a `Global` whose context takes its sketch flag
 * from -Ysketch. It then does only one thing: flush setting errors, print info, print usage, or
 * compile. Success means that no error was reported, and `main` turns that into exit status 0 or
 * 1.
 */
package com.nortania.scalac

import scala.reflect.internal.util.FakePos
import scala.tools.nsc.CompilerCommand
import scala.tools.nsc.reporters.ConsoleReporter

/**
 * Starts the compiler as scalac's own driver does, with sketch mode behind -Ysketch.
 */
object Main {
  def main(args: Array[String]): Unit = sys.exit(if (process(args)) 0 else 1)

  def process(args: Array[String]): Boolean = {
    // Starts as null because the error callback needs the reporter, which needs the settings;
    // errors are raised only when `CompilerCommand` parses, after the assignment.
    var reporter: ConsoleReporter = null
    val settings = new Settings(msg ⇒ reporter.error(FakePos("scalac"), msg + "\n  scalac -help  gives more information"))
    reporter = new ConsoleReporter(settings)
    val command = new CompilerCommand(args.toList, settings)
    val compiler = new Global(settings, reporter, new HydraContext(settings.Ysketch.value))
    if (reporter.hasErrors) reporter.flush()
    else if (command.shouldStopWithInfo) reporter.echo(command.getInfoMessage(compiler))
    else if (command.files.isEmpty) reporter.echo(command.usageMsg)
    else {
      new compiler.Run().compile(command.files)
      reporter.finish()
    }
    !reporter.hasErrors
  }
}
