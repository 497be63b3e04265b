package com.zalsalor;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Draws on the guest's screen from the host's window: pressing the mouse starts a stroke of
 * Constants.DefaultAnnotationTool, and each drag takes away the tool's temporary shape and draws
 * the next one. The window's coordinates are the guest's.
 */
public class AnnotationMouseHandler extends MouseAdapter {
    private final Services.MessagePreparerListener messagePreparerListener;
    private final Services.AnnotationTool tool = Constants.DefaultAnnotationTool;
    private final int strokeThickness = Services.AnnotationStrokeThickness.Medium.getNumPixels();
    private CorePoint[] points;

    public AnnotationMouseHandler(Services.MessagePreparerListener messagePreparerListener) {
        this.messagePreparerListener = messagePreparerListener;
    }

    public static void attachTo(Component component, Services.MessagePreparerListener messagePreparerListener) {
        AnnotationMouseHandler handler = new AnnotationMouseHandler(messagePreparerListener);
        component.addMouseListener(handler);
        component.addMouseMotionListener(handler);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        points = tool.annotate(new CorePoint(e.getX(), e.getY()), null, strokeThickness, messagePreparerListener);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (points != null) {
            tool.removeTemporaryAnnotations(points, strokeThickness, messagePreparerListener);
            points = tool.annotate(new CorePoint(e.getX(), e.getY()), points, strokeThickness, messagePreparerListener);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        points = null;
    }
}
