package com.zalsalor;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * The host's view of the guest's screen: an image of the guest's desktop, in its virtual
 * coordinates, into which the ScreenRenderer decodes. Regions decoded during an update are painted
 * together when it ends.
 */
public class ScreenCanvas extends JComponent implements Blittable, Batchable {
    private volatile BufferedImage image = new BufferedImage(Constants.ScreenPanelDefaultSize.width, Constants.ScreenPanelDefaultSize.height, BufferedImage.TYPE_INT_RGB);
    private boolean updateInProgress;
    private CoreRect updatedBounds;

    public ScreenCanvas() {
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    }

    /**
     * Shows a new canvas in a window of its own, with the menu in its menu bar.
     */
    public static ScreenCanvas showInWindow(final String title, final JMenu menu) throws Exception {
        final ScreenCanvas screenCanvas = new ScreenCanvas();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(title);
                JMenuBar menuBar = new JMenuBar();
                menuBar.add(menu);
                frame.setJMenuBar(menuBar);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new JScrollPane(screenCanvas));
                frame.pack();
                frame.setVisible(true);
            }
        });
        return screenCanvas;
    }

    /**
     * Takes a new, black image as large as the desktop that the monitors make up.
     */
    public void setMonitorInfos(Messages.MonitorInfo[] monitorInfos) {
        CoreRect desktopBounds = new CoreRect();
        for (Messages.MonitorInfo monitorInfo : monitorInfos) {
            desktopBounds = desktopBounds.union(monitorInfo.virtualBounds);
        }
        image = new BufferedImage(Math.max(1, desktopBounds.getRight()), Math.max(1, desktopBounds.getBottom()), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
                revalidate();
                Window window = SwingUtilities.getWindowAncestor(ScreenCanvas.this);
                if (window != null) {
                    window.pack();
                }
                repaint();
            }
        });
    }

    /**
     * Returns null for bounds that are not all inside the image.
     */
    public BitmapData acquireBitmapData(CoreRect bounds) {
        BufferedImage image = this.image;
        return new CoreRect(0, 0, image.getWidth(), image.getHeight()).intersection(bounds).equals(bounds) ? new ImageBitmapData(image, bounds) : null;
    }

    public synchronized void releaseBitmapData(BitmapData bitmapData) {
        CoreRect bounds = ((ImageBitmapData) bitmapData).bounds;
        if (updateInProgress) {
            updatedBounds = updatedBounds == null ? bounds : updatedBounds.union(bounds);
        } else {
            repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public synchronized boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public synchronized void beginUpdate() {
        updateInProgress = true;
    }

    public synchronized void endUpdate() {
        updateInProgress = false;
        if (updatedBounds != null) {
            repaint(updatedBounds.x, updatedBounds.y, updatedBounds.width, updatedBounds.height);
            updatedBounds = null;
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        graphics.drawImage(image, 0, 0, null);
    }
}
