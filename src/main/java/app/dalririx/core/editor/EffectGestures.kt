/*
 * Stage gestures of the particle and light tools: the handles of a selected emitter, and what a
 * press and drag does: make a new emitter or light (aimed along the drag), move one, drag a
 * handle, or pick light targets.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.model.Affine
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.Vec2
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object ParticleHandles {
    /** ORIGIN moves the emitter; DIRECTION turns and speeds its particles; SIZE sizes a line or circle; FLOOR sets the floor. */
    enum class Kind { ORIGIN, DIRECTION, SIZE, FLOOR }

    /** A handle of kind [kind] at [pos] in the level. */
    data class Handle(val kind: Kind, val pos: Vec2)

    /** The handles of part [part] of [emitter]. */
    fun scene(emitter: ParticleElement, part: Int): List<Handle> {
        val s = emitter.partSettings(part)
        val m = emitter.affine
        val a = Math.toRadians(s.direction); val len = maxOf(40.0, s.speed / 2)
        return listOfNotNull(
            Handle(Kind.ORIGIN, m.apply(Vec2.ZERO)),
            Handle(Kind.DIRECTION, m.apply(Vec2(cos(a) * len, sin(a) * len))),
            if (s.shape == EmitShape.LINE || s.shape == EmitShape.CIRCLE) Handle(Kind.SIZE, m.apply(Vec2(s.shapeSize / 2, 0.0))) else null,
            s.floor?.let { Handle(Kind.FLOOR, m.apply(Vec2(0.0, it.y))) },
        )
    }

    /** [e] with its handle [kind] of part [part] dragged to [p] (level space). */
    fun dragged(e: ParticleElement, part: Int, kind: Kind, p: Vec2): ParticleElement {
        val q = e.affine.inverse().apply(p)
        val s = e.partSettings(part)
        return when (kind) {
            Kind.ORIGIN -> e.copy(affine = Affine.translate(p.x, p.y) * Affine(e.affine.a, e.affine.b, e.affine.c, e.affine.d, 0.0, 0.0))
            Kind.DIRECTION -> e.withPartSettings(part, s.copy(direction = Math.toDegrees(atan2(q.y, q.x)), speed = maxOf(1.0, 2 * q.dist(Vec2.ZERO))))
            Kind.SIZE -> e.withPartSettings(part, s.copy(shapeSize = maxOf(1.0, 2 * q.dist(Vec2.ZERO))))
            Kind.FLOOR -> e.withPartSettings(part, s.copy(floor = (s.floor ?: ParticleFloor()).copy(y = q.y)))
        }
    }
}

class ParticleGesture(private val editor: Editor) {
    enum class Kind { CREATE, MOVE, HANDLE }

    var kind: Kind? = null
        private set

    private var from: Vec2? = null
    private var handle: ParticleHandles.Kind? = null
    private var target: String? = null
    private var last: Vec2? = null
    private var merge = ""

    /**
     * A press at [p]: a handle of the selected emitter within [handleTol] is taken (HANDLE), an
     * emitter within [tol] of its origin is selected and moved (MOVE), else a new one is made on release.
     */
    fun down(p: Vec2, tol: Double, handleTol: Double): Kind? {
        reset(); from = p; merge = "particle-" + System.nanoTime()
        val sel = editor.selectedEmitter
        val h = sel?.let { e -> ParticleHandles.scene(e, editor.state.particlePart).filter { it.kind != ParticleHandles.Kind.ORIGIN && it.pos.dist(p) <= handleTol }.minByOrNull { it.pos.dist(p) } }
        if (sel != null && h != null) { target = sel.id; handle = h.kind; kind = Kind.HANDLE; return kind }
        val e = editor.currentElements().filterIsInstance<ParticleElement>().filter { it.affine.apply(Vec2.ZERO).dist(p) <= tol }
            .minByOrNull { it.affine.apply(Vec2.ZERO).dist(p) }
        if (e != null) { editor.select(setOf(e.id)); target = e.id; handle = ParticleHandles.Kind.ORIGIN; kind = Kind.MOVE; return kind }
        kind = Kind.CREATE
        return kind
    }

    /** Drags the held emitter or handle to [p] (one undo step per gesture). */
    fun move(p: Vec2) {
        last = p
        val id = target ?: return
        val h = handle ?: return
        editor.editElements(merge) { els -> els.map { if (it.id == id && it is ParticleElement) ParticleHandles.dragged(it, editor.state.particlePart, h, p) else it } }
    }

    /** Ends the press: a new emitter at the press, aimed along the drag when it is longer than [tol]. */
    fun up(tol: Double) {
        val f = from
        if (kind == Kind.CREATE && f != null) editor.addEmitter(f, last?.takeIf { it.dist(f) > tol }?.let { atan2(it.y - f.y, it.x - f.x) })
        reset()
    }

    fun reset() { kind = null; from = null; handle = null; target = null; last = null }
}

class LightGesture(private val editor: Editor) {
    /** CREATE: a new light on release; MOVE: a light dragged; AIM: a sun or spot turned; PICK: a tap that picked a target. */
    enum class Kind { CREATE, MOVE, AIM, PICK }

    var kind: Kind? = null
        private set

    private var from: Vec2? = null
    private var last: Vec2? = null
    private var target: LightElement? = null
    private var merge = ""

    /**
     * A press at [p]: while picking, the element under it becomes a target or exclusion of the
     * selected light (PICK); the aim knob of a selected sun or spot within [aimTol] turns it (AIM);
     * a light within [tol] is selected and moved (MOVE); else a new light is made on release.
     */
    fun down(p: Vec2, tol: Double, aimTol: Double): Kind? {
        kind = null; from = p; last = p; target = null; merge = "light-" + System.nanoTime()
        val st = editor.state
        val sel = editor.selectedLight
        if (st.lightPick != LightPick.OFF && sel != null) {
            val hit = HitTest.top(editor.currentElements().filter { it.id != sel.id }, p, st.doc.library, tol) ?: return null
            if (st.lightPick == LightPick.TARGETS) editor.toggleLightTarget(LightTargetKind.ELEMENT, hit.element.id) else editor.toggleLightExclude(hit.element.id)
            kind = Kind.PICK
            return kind
        }
        if (sel != null && sel.kind != LightKind.POINT && aim(sel).dist(p) <= aimTol) { target = sel; kind = Kind.AIM; return kind }
        val l = editor.lightsOnFrame().filter { e -> editor.currentElements().any { it.id == e.id } && e.transform.apply(Vec2.ZERO).dist(p) <= tol }
            .minByOrNull { it.transform.apply(Vec2.ZERO).dist(p) }
        if (l != null) { editor.select(setOf(l.id)); target = l; kind = Kind.MOVE; return kind }
        kind = Kind.CREATE
        return kind
    }

    /** Drags the held light or turns it towards [p] (one undo step per gesture). */
    fun move(p: Vec2) {
        last = p
        val l = target ?: return
        val o = l.transform.apply(Vec2.ZERO)
        val m = when (kind) {
            Kind.MOVE -> Affine.translate(p.x - from!!.x, p.y - from!!.y) * l.transform
            Kind.AIM -> Affine.translate(o.x, o.y) * Affine.rotate(atan2(p.y - o.y, p.x - o.x))
            else -> return
        }
        editor.editElements(merge) { els -> els.map { if (it.id == l.id) it.withTransform(m) else it } }
    }

    /** Ends the press: a new light at the press, aimed along a drag longer than [tol]; a held light moved less than [stayTol] stays where it was. */
    fun up(tol: Double, stayTol: Double) {
        val f = from; val t = last
        if (kind == Kind.CREATE && f != null) editor.addLight(f, t?.takeIf { it.dist(f) > tol }?.let { atan2(it.y - f.y, it.x - f.x) })
        else if ((kind == Kind.MOVE) && f != null && t != null && f.dist(t) <= stayTol) target?.let { l -> editor.editElements(merge) { els -> els.map { if (it.id == l.id) l else it } } }
        kind = null; from = null; last = null; target = null
    }

    /** Where the aim knob of [l] is: 60 units along its direction. */
    private fun aim(l: LightElement): Vec2 = l.transform.apply(Vec2(60.0, 0.0)).let { p ->
        val o = l.transform.apply(Vec2.ZERO); val d = p.dist(o).coerceAtLeast(1e-9)
        Vec2(o.x + (p.x - o.x) / d * 60, o.y + (p.y - o.y) / d * 60)
    }
}
