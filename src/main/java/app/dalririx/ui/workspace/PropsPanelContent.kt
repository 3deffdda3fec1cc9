/*
 * Builds the inspector column for whichever PropsTab the model currently has selected. Each call
 * reads the current keyframe, selections, elements and camera from the editor state and model
 * once. It then emits labelled Sections whose bodies are separate content composables fed from
 * those values. The Object, Frame, Layer and Project tabs each decide which Sections appear, what
 * order they come in, and what summary text each one shows.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.EditorState
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.ops.TimelineOps
import app.dalririx.ui.theme.Ui

// Содержимое инспектора: одно вертикальное дерево секций — активный
// PropsTab управляет, КАКИЕ секции строить.
internal class PropsPanelContent(
    private val state: EditorState,
    private val model: WorkspaceViewModel,
    private val hasSel: Boolean,
    private val document: Document,
    private val curveProp: MutableState<TweenProp?>,
    private val curveOpen: MutableState<Boolean>,
    private val fpsDialog: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Null when the layer has no keyframe at this frame; tw is then null too, as it is for a
        // keyframe without a tween.
        val kf = TimelineOps.keyframeAt(state.layer, state.frame)
        val tw = kf?.tween
        // These selections are read on every tab, although only the Object tab uses them to build
        // its summary.
        val sSel = model.editor.selectedStrokes()
        val fSel = model.editor.selectedFills()
        val els = model.editor.currentElements()
        val selElements = els.filter { it.id in state.selection }
        // Non-null only when exactly one element is selected and it is an instance; two selected
        // instances give null here.
        val selInst = selElements.singleOrNull() as? InstanceElement
        // Always null while a symbol is being edited; otherwise it is whatever cameraAt returns
        // for this scene and frame.
        val cam = if (state.editingSymbol) null else FrameEvaluator.cameraAt(state.scene, state.frame)
        when (model.propsTab) {
            PropsTab.OBJECT -> {
                // The hint depends on the hasSel value passed in, while the inspector below
                // depends on model.editor.hasSelection.
                if (!hasSel) {
                    Text(
                        L(
                            "Nothing is selected. Select an object, a fill or a line on the stage and its settings appear here.",
                            "Ничего не выделено. Выделите на сцене объект, заливку или линию, и здесь появятся их настройки."
                        ),
                        Modifier.padding(4.dp), color = Ui.dim, fontSize = 12.sp
                    )
                }
                // Инспектор объекта строится ТОЛЬКО при непустом выделении.
                if (model.editor.hasSelection) {
                    val layerCount = model.editor.selectedLayerCount()
                    val sub = when {
                        selInst != null -> {
                            val lib = document.library
                            val nm = lib.symbol(selInst.symbolId)?.name ?: "?"
                            L("Symbol “$nm”", "Символ «$nm»")
                        }
                        layerCount > 1 -> L("Selected on layers: $layerCount", "Выделено на слоях: $layerCount")
                        else -> listOfNotNull(
                            if (selElements.isNotEmpty()) L("objects ${selElements.size}", "объектов ${selElements.size}") else null,
                            if (fSel.isNotEmpty() && selElements.isEmpty()) L("fills ${fSel.size}", "заливок ${fSel.size}") else null,
                            if (sSel.isNotEmpty() && selElements.isEmpty()) L("lines ${sSel.size}", "линий ${sSel.size}") else null,
                        ).joinToString(", ").ifEmpty { L("Selected", "Выделено") }
                    }
                // The Particles section appears only for a single selected ParticleElement, and it
                // is placed above the Object section.
                if (selElements.singleOrNull() is ParticleElement)
                    Section(
                        model,
                        "particles",
                        L("Particles", "Частицы"),
                        null
                    ) {
                        ParticlesContent(model)
                    }
                Section(
                    model,
                    "obj",
                    L("Object", "Объект"),
                    sub
                ) {
                    ObjectContent(
                        sub,
                        model,
                        selInst,
                        sSel,
                        selElements,
                        state
                    )
                }
                }
                // Sits outside the hasSelection block, so it depends only on selInst being
                // non-null.
                if (selInst != null) InstanceEffects(model, selInst)
            }
            PropsTab.FRAME -> {
                FrameLabelRow(model)
                // Sound settings show whenever soundKey returns a key, whether or not a keyframe
                // exists at this frame.
                model.editor.soundKey()?.let { skf -> SoundProps(model, skf) }
                if (kf != null) {
                    // Takes the first keyframe in list order that starts after kf. It is the
                    // following keyframe only if the list is ordered by start.
                    val nextKf = state.layer.keyframes.firstOrNull { it.start > kf.start }
                    // Folder, camera and audio layers get no Animation section.
                    if (!(state.layer.type == LayerType.FOLDER || state.layer.type == LayerType.CAMERA || state.layer.type == LayerType.AUDIO)) {
                        // Any tween type other than SHAPE is summarised as "motion".
                        val sum = if (tw == null) L("none", "нет") else
                            if (tw.type == TweenType.SHAPE) L("shape", "формы") else L("motion", "движения")
                        Section(
                            model,
                            "anim",
                            L("Animation", "Анимация"),
                            sum
                        ) {
                            AnimationContent(
                                tw,
                                nextKf,
                                kf,
                                state,
                                model,
                                curveProp,
                                curveOpen
                            )
                        }
                    }
                }
                if (cam != null) {
                    Section(
                        model,
                        "cam",
                        L("Camera (frame ${state.frame + 1})", "Камера (кадр ${state.frame + 1})"),
                        null
                    ) {
                        CameraContent(
                            cam,
                            model,
                            document,
                            state
                        )
                    }
                }
            }
            PropsTab.LAYER -> {
                Section(
                    model,
                    "layerMain",
                    L("Layer", "Слой"),
                    state.layer.name
                ) {
                    LayerContent(
                        model,
                        state
                    )
                }
                Section(
                    model,
                    "layer",
                    L("Mask", "Маска"),
                    null
                ) {
                    MaskContent(state, model)
                }
                // The rig section exists only on RIG layers, and its summary counts that layer's
                // bones.
                if (state.layer.type == LayerType.RIG) {
                    Section(
                        model,
                        "rig",
                        L("Rig “${state.layer.name}”", "Риг «${state.layer.name}»"),
                        L("bones: ${state.layer.bones.size}", "костей: ${state.layer.bones.size}")
                    ) {
                        RigContent(model)
                    }
                }
                // Hidden while editing a symbol. Outside that mode, "no camera" means cameraAt
                // found none for this frame.
                if (!state.editingSymbol) {
                    Section(
                        model,
                        "depth",
                        L("Layer depth", "Глубина слоёв"),
                        if (cam == null) L("no camera", "нет камеры")
                        else L(
                            "focal length ${document.focalLength.toInt()}",
                            "фокус ${document.focalLength.toInt()}"
                        )
                    ) {
                        DepthContent(model)
                    }
                }
            }
            PropsTab.PROJECT -> {
                // Summary reads like "1920×1080, 24 fps", taken straight from the document fields.
                Section(
                    model,
                    "doc",
                    L("Document", "Документ"),
                    L(
                        "${document.width}×${document.height}, ${document.fps} fps",
                        "${document.width}×${document.height}, ${document.fps} к/с"
                    )
                ) {
                    // fpsDialog is handed through so DocumentContent can set the shared dialog
                    // state.
                    DocumentContent(
                        model,
                        document,
                        fpsDialog
                    )
                }
            }
        }
    }
}
