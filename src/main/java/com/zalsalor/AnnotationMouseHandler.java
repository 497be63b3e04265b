package com.zalsalor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Draws on the guest's screen from the host's window: pressing the mouse starts a stroke of the
 * chosen tool (at first Constants.DefaultAnnotationTool, Medium), and each drag takes away the
 * tool's temporary shape and draws the next one. The window's coordinates are the guest's.
 */
public class AnnotationMouseHandler extends MouseAdapter {
    private final Services.MessagePreparerListener messagePreparerListener;
    private Services.AnnotationTool tool = Constants.DefaultAnnotationTool;
    private Services.AnnotationStrokeThickness strokeThickness = Services.AnnotationStrokeThickness.Medium;
    private CorePoint[] points;

    public AnnotationMouseHandler(Services.MessagePreparerListener messagePreparerListener) {
        this.messagePreparerListener = messagePreparerListener;
    }

    public void attachTo(Component component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    /**
     * The annotation menu: a radio item for each tool that is available in the menu, and one for
     * each stroke thickness, which choose what a drag draws.
     */
    public JMenu createMenu() {
        JMenu menu = new JMenu("Annotation");
        ButtonGroup tools = new ButtonGroup();
        for (final Services.AnnotationTool menuTool : Services.AnnotationTool.values()) {
            if (menuTool.isAvailableInMenu()) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuTool.name(), menuTool == tool);
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        tool = menuTool;
                    }
                });
                tools.add(item);
                menu.add(item);
            }
        }
        menu.addSeparator();
        ButtonGroup thicknesses = new ButtonGroup();
        for (final Services.AnnotationStrokeThickness menuThickness : Services.AnnotationStrokeThickness.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuThickness.name(), menuThickness == strokeThickness);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    strokeThickness = menuThickness;
                }
            });
            thicknesses.add(item);
            menu.add(item);
        }
        return menu;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        points = tool.annotate(new CorePoint(e.getX(), e.getY()), null, strokeThickness.getNumPixels(), messagePreparerListener);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (points != null) {
            tool.removeTemporaryAnnotations(points, strokeThickness.getNumPixels(), messagePreparerListener);
            points = tool.annotate(new CorePoint(e.getX(), e.getY()), points, strokeThickness.getNumPixels(), messagePreparerListener);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        points = null;
    }
}
