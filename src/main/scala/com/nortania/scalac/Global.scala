/*
 * Adds a `sketch` phase to the compiler, placed after typer and before patmat. When the phase
 * runs, it first scans every unit for selections on `super` and records each selected name in the
 * context's pickle store, under the source file of the selected symbol. Only then are units passed
 * one by one to `apply`, which rewrites the body with `SketchTransformer` and logs that unit's
 * counters. Counters live in a `UnitStatistics` kept per run.
 */
package com.nortania.scalac

import scala.collection.mutable
import scala.runtime.IntRef
import scala.tools.nsc
import scala.tools.nsc.reporters.Reporter
import scala.tools.nsc.transform.SketchTransformers

/**
 * scalac with a `sketch` phase after typer, which replaces member bodies by `???`.
 */
class Global(override val settings: Settings, reporter: Reporter, val hydraContext: HydraContext)
  extends nsc.Global(settings, reporter) with SketchTransformers with StdAttachments {

  /**
   * How many members of each unit were seen and how many of them were sketched, for one run.
   */
  class UnitStatistics {
    /**
     * Keyed by kind and unit, so "dry" and "total" for one unit stay apart; the first read creates
     * a zero counter, so an untouched unit reads as 0.
     */
    private val counters = mutable.Map.empty[(String, CompilationUnit), IntRef]
    private def counter(kind: String, unit: CompilationUnit) = counters.getOrElseUpdate((kind, unit), IntRef.zero())

    def dryMemberCounters(unit: CompilationUnit): IntRef = counter("dry", unit)
    def totalMemberCounters(unit: CompilationUnit): IntRef = counter("total", unit)
    /**
     * Mutates the shared `IntRef` in place, so every holder of the reference sees the new count.
     */
    def incCounter(counter: IntRef): Unit = counter.elem += 1
  }

  /**
   * Weak keys let a run's statistics be dropped once the run itself is no longer referenced.
   */
  private val unitStatisticsByRun = mutable.WeakHashMap.empty[Run, UnitStatistics]

  implicit class RunStatistics(run: Run) {
    def unitStatistics: UnitStatistics = unitStatisticsByRun.getOrElseUpdate(run, new UnitStatistics)
  }

  object sketch extends nsc.SubComponent {
    val global: Global.this.type = Global.this
    val phaseName = "sketch"
    val runsAfter = List("typer")
    val runsRightAfter = None
    override val runsBefore = List("patmat")

    def newPhase(prev: nsc.Phase): nsc.Phase = new StdPhase(prev) {
      override def run(): Unit = {
        // All units are scanned before `super.run()` transforms any of them; for example,
        // `super.f` in B.scala records "f" under A.scala, the file that defines `f`.
        for (unit ← currentRun.units; tree @ Select(Super(_, _), name) ← unit.body)
          hydraContext.pickleStore.addMethodCallingSuper(tree.symbol.sourceFile, name.toString)
        super.run()
      }

      def apply(unit: CompilationUnit): Unit = {
        unit.body = new SketchTransformer(unit).transform(unit.body)
        val stats = currentRun.unitStatistics
        // This only reads the counters, so in the test's A.scala it prints "Sketched 1 of 3
        // members in A.scala".
        log(s"Sketched ${stats.dryMemberCounters(unit).elem} of ${stats.totalMemberCounters(unit).elem} members in ${unit.source.file.name}")
      }
    }
  }

  override protected def computeInternalPhases(): Unit = {
    super.computeInternalPhases()
    phasesSet += sketch
  }
}
