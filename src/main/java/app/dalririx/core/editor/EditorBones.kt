/*
 * Bones: a RIG layer's bones join the symbol instances on the layers it holds into a tree. The
 * bone tool adds bones between parts and poses them; a pose is the parts' transforms on the
 * current frame, so poses are kept on keys like any other edit.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Vec2

abstract class EditorBones(doc: Document) : EditorEffects(doc) {
    /** The RIG layer that is current or holds the current layer; null outside a rig. */
    fun rigLayer(): Layer? = state.layer.takeIf { it.type == LayerType.RIG }
        ?: state.scene.layers.firstOrNull { it.id == state.layer.parent && it.type == LayerType.RIG }

    /** The symbol instances on the rig's visible layers at the current frame, topmost last. */
    fun rigParts(): List<InstanceElement> {
        val rig = rigLayer() ?: return emptyList()
        return state.scene.layers.filter { it.parent == rig.id && it.visible && drawable(it) }.asReversed()
            .flatMap { elementsOf(it, state.frame).filterIsInstance<InstanceElement>() }
    }

    /** The topmost rig part whose box holds [p] within [tol]. */
    fun rigPartAt(p: Vec2, tol: Double): InstanceElement? = rigParts().lastOrNull { e ->
        HitTest.sceneBounds(e, state.doc.library)?.inflate(tol)?.contains(p) == true
    }

    /**
     * Adds a bone hanging [child] on [parent] with its joint at the scene point [joint]. Refused
     * outside a rig, and with a message for a part that already hangs on one or for a loop.
     */
    fun addBone(parent: InstanceElement, child: InstanceElement, joint: Vec2): Boolean {
        val rig = rigLayer() ?: return false
        if (parent.id == child.id || rig.bones.any { it.child == child.id } || child.id in chainOf(rig.bones, parent.id)) {
            showMessage(L("This part already hangs on a bone", "Эта часть уже висит на кости"))
            return false
        }
        return editLayer(rig.id) { it.copy(bones = it.bones + Bone(parent.id, child.id, child.transform.inverse().apply(joint))) }
    }

    /**
     * Sets the parts' transforms from [transforms] (by element id) on the rig's layers at the
     * current frame, keying them there; edits with the same [merge] key make one undo step.
     */
    fun setPose(transforms: Map<String, Affine>, merge: String? = null): Boolean {
        val rig = rigLayer() ?: return false
        val f = state.frame
        return edit(merge) { d ->
            d.withLayers(state.sceneId) { ls ->
                ls.map { l ->
                    if (l.parent != rig.id || l.locked || !drawable(l) || elementsOf(l, f).none { it.id in transforms }) l
                    else keyed(l, f) { els -> els.map { e -> transforms[e.id]?.let { t -> e.withTransform(t) } ?: e } }
                }
            }
        }
    }

    companion object {
        /** The ids from [id] up to the root of its bone tree, [id] first. */
        fun chainOf(bones: List<Bone>, id: String): List<String> =
            generateSequence(id) { c -> bones.firstOrNull { it.child == c }?.parent }.take(bones.size + 1).toList()

        /** [id] and every part hanging below it. */
        fun below(bones: List<Bone>, id: String): Set<String> {
            val out = linkedSetOf(id)
            while (bones.any { it.parent in out && out.add(it.child) }) Unit
            return out
        }

        /** [els] with the parts in [ids] turned by [angle] radians about the scene point [c]. */
        fun turned(els: Map<String, Element>, ids: Set<String>, c: Vec2, angle: Double): Map<String, Element> {
            val r = Affine.translate(c.x, c.y) * Affine.rotate(angle) * Affine.translate(-c.x, -c.y)
            return els.mapValues { (id, e) -> if (id in ids) e.withTransform(r * e.transform) else e }
        }
    }
}
