package scala.tools.nsc.transform

import com.nortania.scalac.Global
import scala.tools.nsc.symtab.Flags
import com.nortania.scalac.StdAttachments

trait SketchTransformers {
  this: Global ⇒

  private val Native = newTermName("native")
  private val Undefined = newTermName("undefined")

  /**
    * A member for which we kept the signature but elided the implementation
    * will have that implementation replaced by the tree `= ???` (a call to `Predef.???`).
   */
  private lazy val markerTree: Tree = mkTripleQMark

  private lazy val sketchingEnabled = {
    // Sketching is active only when `-Ysketch-late` is not set to "never" and the hydra context
    // reports that sketch mode is enabled.
    settings.YsketchLate.value != "never" && hydraContext.sketchModeEnabled
  }

  /**
    * Returns the tree `Predef.???`, which has type `Nothing` and throws a `NotImplementedError` when evaluated.
     */
  private def mkTripleQMark: Tree = gen.mkNullaryCall(definitions.Predef_???, Nil)

  /**
   * The actual sketching transformer.
   */
  class SketchTransformer(unit: CompilationUnit) extends Transformer {

    val stats = currentRun.unitStatistics
    val dryCounter = stats.dryMemberCounters(unit)
    val totalCounter = stats.totalMemberCounters(unit)

    /**
      * Does the unit being visited contain any sealed classes?
      * Computed lazily, so the unit body is only searched once a template needs this answer.
     */
    lazy val hasSealedClasses: Boolean = {
      unit.body.find {
        case ClassDef(mods, _, _, _) => mods.hasFlag(Flags.SEALED)
        case _ => false
      }.isDefined
    }

    /**
      * Which methods are targets of super calls, as recorded in the pickle store for this unit's source file?
      * Members whose names are in this set must never have their bodies replaced by `???`.
     */
    lazy val methodsHavingSuperCalls: Set[String] = {
      hydraContext.pickleStore.getMethodsCallingSuper(unit.source.file)
    }

    /**
      * Determine which statements should be kept untouched.
      */
    private def shouldKeep(tree: ValOrDefDef): Boolean = {
      // && binds tighter than ||, so the first clause is "no written type and no cached type";
      // every other clause keeps the member on its own.
      emptyTypeTree(tree.tpt) && !tree.symbol.hasAttachment[StdAttachments#CachedType] ||       // No explicit type and no cached type.
        syntheticCaseMethod(tree) ||                                                            // apply, unapply and copy methods of a case class, or synthetic members.
        tree.rhs.isEmpty ||                                                                     // Pure declarations.
        methodsHavingSuperCalls.contains(tree.name.toString) ||                                               // Methods in need of a super implementation.
        isJsNativeOrUndefined(tree.rhs) ||                                                      // Scala.js constructs.
        markerTree.equalsStructure(tree.rhs) ||                                                 // A tree we already sketched should stay untouched!
        containsSuperCallOrLocalClass(tree.rhs)                                                 // Super calls / local classes need to be kept.
    }

    private def emptyTypeTree(tree: Tree): Boolean = tree match {
      // A TypeTree with no original was inferred by the typer rather than written in the source,
      // so it counts as empty.
      case tt: TypeTree => tt.original == null || tt.original.isEmpty
      case _            => tree.isEmpty
    }

    /**
      * Is this tree's symbol a case class `apply`/`unapply` or `copy` method, or otherwise synthetic?
      */
    private def syntheticCaseMethod(tree: Tree): Boolean = {
      if (tree.symbol != null)
        tree.symbol.isCaseApplyOrUnapply || tree.symbol.isCaseCopy || tree.symbol.isSynthetic
      else false

    }

    /**
      * Does this subtree contain a super call, a reference to a self type, or a template while the unit
      * has sealed classes?
      */
    private def containsSuperCallOrLocalClass(tree: Tree): Boolean = {
      tree.exists {
        case Super(_, _)  => true
        // Matching is by name only, so any identifier spelled like a self alias anywhere in the
        // unit keeps the member.
        case Ident(name)  => selfTypes(name)
        case t: Template  =>
          /*
          Template trees are quite involved, because they appear as the right-hand side of a class definition but also
          in the creation of anonymous types, e.g. the `extends AnyRef { }` part of
          private[this] val x: AnyRef with Object{} = new AnyRef{};
           */
          hasSealedClasses
        case _            => false
      }
    }

    @scala.annotation.tailrec
    private def isJsNativeOrUndefined(tree: Tree): Boolean = tree match {
      case Select(_, Native | Undefined) => true
      // Strips application layers to reach the selected callee.
      case Apply(fun, _)                 => isJsNativeOrUndefined(fun)
      case _                             => false
    }

    /**
     * Built eagerly when the transformer is created, by walking the whole unit once; it holds the
     * self-alias names of every template, skipping unnamed (`_`) ones.
     */
    private val selfTypes: Set[Name] = {
      unit.body.collect {
        case Template(_, self, _) if self != null && self.name != nme.WILDCARD => self.name
      }.toSet
    }

    override def transform(tree: Tree): Tree = {
      // When sketching is off, the tree is returned unchanged without traversal and no counters
      // move.
      if (!sketchingEnabled) tree
      else tree match {
        // Constructors and abstract, macro and case-accessor defs are neither counted nor
        // sketched.
        case d @ DefDef(mods, name, tparams, vparamss, tpt, rhs) if !nme.isConstructorName(name) && !mods.hasFlag(Flags.DEFERRED | Flags.MACRO | Flags.CASEACCESSOR) ⇒
          // Every candidate counts toward the total and only removed ones toward the dry counter,
          // so dry never exceeds total.
          stats.incCounter(totalCounter)
          if (shouldKeep(d)) {
            logTreatedMember("Keeping", name.toString, tree.pos)
            // Kept members are still traversed, so nested defs and vals are counted and may be
            // sketched; a removed body is never visited.
            super.transform(tree)
          } else {
            stats.incCounter(dryCounter)
            logTreatedMember("Removing", name.toString, tree.pos)
            if (tree.symbol.hasAttachment[StdAttachments#CachedType])
              hydraContext.logger.debug(s"Removing (having cached type) ${name.toString} at ${tree.pos.source.file.name}:${tree.pos.line}")
            // The `???` takes the removed body's position, so diagnostics about it point at that
            // body.
            treeCopy.DefDef(tree, mods, name, tparams, vparamss, tpt, atPos(rhs.pos)(mkTripleQMark))
          }

        // Parameters, default parameters, case accessors and deferred vals are never sketched.
        case v @ ValDef(mods, name, tpt, rhs) if !mods.hasFlag(Flags.DEFERRED | Flags.PARAM | Flags.CASEACCESSOR | Flags.DEFAULTPARAM) =>
          stats.incCounter(totalCounter)
          if (shouldKeep(v)) {
            logTreatedMember("Keeping", name.toString, tree.pos)
            super.transform(tree)
          } else {
            stats.incCounter(dryCounter)
            logTreatedMember("Removing", name.toString, tree.pos)
            treeCopy.ValDef(tree, mods, name, tpt, atPos(rhs.pos)(mkTripleQMark))
          }

        case _ => super.transform(tree)
      }
    }

    private def logTreatedMember(prefix: String, name: String, pos: Position): Unit = {
      // Undefined positions have no file line to report, so nothing is logged for them.
      if (pos.isDefined)
        log(s"$prefix $name at ${pos.source.file.name}:${pos.line}")
    }
  }

}
