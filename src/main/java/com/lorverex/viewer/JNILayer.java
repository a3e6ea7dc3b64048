package com.lorverex.viewer;

/**
 * One layer of the loaded model, as the renderer hands it out in jnilib.GetLayers() and takes it
 * back in jnilib.UpdateLayer(). The native side builds it with the constructor below.
 */
public class JNILayer
{
    private final String name;
    private boolean visible;
    private final Object[] childLayers;

    /**
     * A null child array is kept as an empty one, so a leaf always has no children.
     */
    public JNILayer(String name, boolean visible, Object[] childLayers)
    {
        this.name = name;
        this.visible = visible;
        this.childLayers = childLayers == null ? new Object[0] : childLayers;
    }

    /**
     * May be null when the model gives the layer no name.
     */
    public String getName()
    {
        return name;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * The child layers, each a JNILayer; empty for a leaf.
     */
    public Object[] getChildLayers()
    {
        return childLayers;
    }
}
