/*
 * Draws a radio button as an octagon outline with an optional filled marker and a colored text
 * label, and forwards clicks on its 16-pixel indicator box to the owning RadioButtonGroup, which
 * decides the checked state. The constructor writes all geometry once into a single vertex buffer,
 * and each render queues slices of that buffer translated to the current position, so nothing is
 * rebuilt per frame. A hidden button takes no space and draws nothing, while a disabled one draws
 * its label in the text renderer's default color and ignores clicks.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;

import java.nio.FloatBuffer;

class WurmRadioButton extends FlexComponent {
    private String label;
    boolean checked = false;
    boolean enabled = true;
    /**
     * Fixed at construction; a hidden button is sized 0 by 0 and skips rendering entirely.
     */
    final boolean hidden;
    private final RadioButtonGroup radioButtonGroup;
    String id;
    private final VertexBuffer vbo;
    private final Matrix modelMatrix;
    private String hoverString;

    /**
     * Label color used only while enabled; the shorter constructors pass white (1, 1, 1).
     */
    private float textR;
    private float textG;
    private float textB;

    WurmRadioButton(String label, RadioButtonGroup radioButtonGroup) {
        this(label, radioButtonGroup, 1f, 1f, 1f, false);
    }

    WurmRadioButton(String label, RadioButtonGroup radioButtonGroup, boolean hidden) {
        this(label, radioButtonGroup, 1f, 1f, 1f, hidden);
    }

    WurmRadioButton(String label, RadioButtonGroup radioButtonGroup, float r, float g, float b) {
        this(label, radioButtonGroup, r, g, b, false);
    }

    WurmRadioButton(String label, RadioButtonGroup radioButtonGroup, float r, float g, float b, boolean hidden) {
        super("Radio " + label);
        this.label = label;
        this.hidden = hidden;
        if (this.hidden) {
            setSize(0, 0);
        } else {
            // The 16 extra pixels make room for the indicator box before the label; the height is
            // one pixel more than a text line.
            setSize(text.getWidth(label) + 16, text.getHeight() + 1);
        }
        this.radioButtonGroup = radioButtonGroup;
        textR = r;
        textG = g;
        textB = b;
        modelMatrix = Matrix.createIdentity();
        // Room for 13 vertices: eight for the outline and five for the marker, each stored as
        // three floats with z of 0.
        vbo = VertexBuffer.create(VertexBuffer.Usage.GUI, 13, true, false, false, false, false, 0, 0, false, true);
        FloatBuffer vertex = vbo.lock();
        float c = 2.8284271f;
        // Octagon outline around (8, 8)
        vertex.put(8f);
        vertex.put(12f);
        vertex.put(0f);
        vertex.put(10.828427f);
        vertex.put(10.828427f);
        vertex.put(0f);
        vertex.put(12f);
        vertex.put(8f);
        vertex.put(0f);
        vertex.put(10.828427f);
        vertex.put(5.1715727f);
        vertex.put(0f);
        vertex.put(8f);
        vertex.put(4f);
        vertex.put(0f);
        vertex.put(5.1715727f);
        vertex.put(5.1715727f);
        vertex.put(0f);
        vertex.put(4f);
        vertex.put(8f);
        vertex.put(0f);
        vertex.put(5.1715727f);
        vertex.put(10.828427f);
        vertex.put(0f);
        // Checked marker
        vertex.put(x + 8);
        vertex.put(11f);
        vertex.put(0f);
        vertex.put(x + 8 + 3);
        vertex.put(8f);
        vertex.put(0f);
        vertex.put(x + 8);
        vertex.put(5f);
        vertex.put(0f);
        vertex.put(x + 8 - 3);
        vertex.put(8f);
        vertex.put(0f);
        vertex.put(x + 8);
        vertex.put(11f);
        vertex.put(0f);
        vbo.unlock();
    }

    @Override
    protected void renderComponent(Queue queue, float alpha) {
        if (hidden) {
            return;
        }
        // Both primitives share one setup: default render state, light grey, depth test ALWAYS
        // with no depth writes so the GUI draws over earlier geometry, and no textures, shader
        // program or lights.
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
        p.setColor(0.8f, 0.8f, 0.8f, 1f);
        p.depthtest = Primitive.TestFunc.ALWAYS;
        p.depthwrite = false;
        p.texture[0] = null;
        p.texture[1] = null;
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.texturematrix = null;
        p.program = null;
        p.lightManager = null;
        p.vertex = vbo;
        p.index = null;
        p.type = Primitive.Type.LINELOOP;
        // Draws the eight outline vertices, closing the ring back to the first point.
        p.num = 8;
        p.offset = 0;
        p.clipRect = HeadsUpDisplay.scissor.getCurrent();
        // The model matrix holds only a translation to the component's current x and y, which
        // moves the buffer's local 0..16 coordinates onto the screen.
        queue.queue(p, modelMatrix.setTranslation(x, y, 0f));

        if (checked) {
            p = queue.reservePrimitive();
            p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
            p.setColor(0.8f, 0.8f, 0.8f, 1f);
            p.depthtest = Primitive.TestFunc.ALWAYS;
            p.depthwrite = false;
            p.texture[0] = null;
            p.texture[1] = null;
            p.texenv[0] = Primitive.TexEnv.MODULATE;
            p.texturematrix = null;
            p.program = null;
            p.lightManager = null;
            p.vertex = vbo;
            p.index = null;
            p.type = Primitive.Type.TRIANGLEFAN;
            p.num = 3;
            // Skips the eight outline vertices to start at the marker.
            p.offset = 8;
            p.clipRect = HeadsUpDisplay.scissor.getCurrent();
            queue.queue(p, modelMatrix.setTranslation(x, y, 0f));
        }
        // The label starts 16 pixels right of the indicator box.
        text.moveTo(x + 16, y + text.getHeight());
        if (enabled) {
            text.paint(queue, label, textR, textG, textB, 1f);
        } else {
            text.paint(queue, label);
        }
    }

    @Override
    protected void leftPressed(int xMouse, int yMouse, int clickCount) {
        // Only the 16 by 16 box at the top-left, edges included, reacts, not the label; the group
        // handles the check change.
        if (enabled && xMouse <= x + 16 && xMouse >= x && yMouse >= y && yMouse <= y + 16) {
            radioButtonGroup.click(this);
        }
    }

    @Override
    protected int getMouseCursor(int x, int y) {
        // Same box as leftPressed, so the cursor changes exactly where a click would act;
        // elsewhere the parent class decides.
        if (enabled && x <= this.x + 16 && x >= this.x && y >= this.y && y <= this.y + 16) {
            return 1;
        }
        return super.getMouseCursor(x, y);
    }

    @Override
    public void pick(PickData pickData, int xMouse, int yMouse) {
        // Adds a tooltip line only when setHoverString has been given non-null text.
        if (hoverString != null) {
            pickData.addText(hoverString);
        }
    }

    public void setHoverString(String description) {
        this.hoverString = description;
    }

}
