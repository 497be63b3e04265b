package com.zalsalor;

import java.util.List;
import java.util.UUID;

public interface Services {

    /**
     * Stroke widths in pixels; each step triples the previous one: 4, 12, 36.
     */
    enum AnnotationStrokeThickness {

        Thin(4),
        Medium(12),
        Thick(36);

        private int numPixels;

        private AnnotationStrokeThickness(int numPixels) {
            this.numPixels = numPixels;
        }

        public int getNumPixels() {
            return numPixels;
        }

    }

    enum AnnotationTool {

        Pen(true) {
            @Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                // The first point of a stroke is sent alone. After that, each call sends the
                // segment from the last point to the new one, so the stroke is built from
                // two-point pieces. Returning the pair lets the next call continue from newPoint.
                currentPoints = currentPoints == null || currentPoints.length == 0 ? new CorePoint[] {newPoint} : new CorePoint[] {currentPoints[currentPoints.length - 1], newPoint};
                enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, Messages.AnnotationShape.LINE, currentPoints, strokeThickness, messagePreparerListener);
                return currentPoints;
            }
            @Override public void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
            // no-op
            }
        },
        Line(true) {
            @Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                return annotateAsChangingCorners(Messages.AnnotationShape.LINE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
            }
            @Override public void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                removeTemporaryChangingCorners(Messages.AnnotationShape.LINE, currentPoints, strokeThickness, messagePreparerListener);
            }
        },
        Rectangle(true) {
            @Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                return annotateAsChangingCorners(Messages.AnnotationShape.RECTANGLE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
            }
            @Override public void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                removeTemporaryChangingCorners(Messages.AnnotationShape.RECTANGLE, currentPoints, strokeThickness, messagePreparerListener);
            }
        },
        Ellipse(true) {
            @Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                return annotateAsChangingCorners(Messages.AnnotationShape.ELLIPSE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
            }
            @Override public void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                removeTemporaryChangingCorners(Messages.AnnotationShape.ELLIPSE, currentPoints, strokeThickness, messagePreparerListener);
            }
        },
        /**
         * Not offered in the menu. Each call adds a single-point mark and returns only that point.
         * Removal then sends one REMOVE per point passed in.
         */
        Pointer(false) {
            @Override public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                CorePoint[] newPoints = new CorePoint[] {newPoint};
                enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, Messages.AnnotationShape.LINE, newPoints, strokeThickness, messagePreparerListener);
                return newPoints;
            }
            @Override public void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
                if (currentPoints != null)
                    for (CorePoint currentPoint : currentPoints)
                        enqueueAnnotationMessage(Messages.AnnotationOperationType.REMOVE, Messages.AnnotationShape.LINE, new CorePoint[] {currentPoint}, strokeThickness, messagePreparerListener);
            }
        };

        /**
         * True for every tool except Pointer.
         */
        private boolean isAvailableInMenu;

        AnnotationTool(boolean isAvailableInMenu) {
            this.isAvailableInMenu = isAvailableInMenu;
        }

        public boolean isAvailableInMenu() {
            return isAvailableInMenu;
        }

        /**
         * The returned array is what the caller passes back as currentPoints on the next call.
         * Null or empty currentPoints starts a new annotation.
         */
        public abstract CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener);

        public abstract void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener);

        protected void enqueueAnnotationMessage(Messages.AnnotationOperationType operationType, Messages.AnnotationShape shape, CorePoint[] points, int strokeThickness, MessagePreparerListener messagePreparerListener) {
            // Cloning the array keeps later changes to the caller's array out of the queued
            // message. The clone is shallow, so the CorePoint objects themselves are shared.
            messagePreparerListener.messageReady(new Messages.ClientAnnotationMessage(operationType, shape, points.clone(), Integer.valueOf(strokeThickness)));
        }

        protected CorePoint[] annotateAsChangingCorners(Messages.AnnotationShape shape, CorePoint newPoint, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
            // The first point stays fixed as the anchor, and the second is always the newest
            // point. Each call sends a fresh ADD of the whole shape from anchor to pointer.
            currentPoints = currentPoints == null || currentPoints.length == 0 ? new CorePoint[] {newPoint} : new CorePoint[] {currentPoints[0], newPoint};
            enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, shape, currentPoints, strokeThickness, messagePreparerListener);
            return currentPoints;
        }

        protected void removeTemporaryChangingCorners(Messages.AnnotationShape shape, CorePoint[] currentPoints, int strokeThickness, MessagePreparerListener messagePreparerListener) {
            // Sends a single REMOVE for the whole point array. Null means nothing was drawn, so
            // nothing is sent.
            if (currentPoints != null)
                enqueueAnnotationMessage(Messages.AnnotationOperationType.REMOVE, shape, currentPoints, strokeThickness, messagePreparerListener);
        }

    }

    public interface SoundDeviceManagerListener {

        void runningDeviceChanged();

    }

    public interface SoundDeviceManager {

        List<SoundDeviceInfo> getDevices();

        String getRunningDeviceID();

        String getUserSelectedDeviceID();

        void setUserSelectedDeviceID(String deviceID);

        String tryGetDefaultDeviceID();

    }

    public interface NativeVirtualOffsetGetter {

        CorePoint getNativeVirtualOffset();

    }

    public interface FullScreenListener {

        void fullScreenChanged(boolean isFullScreen);

    }

    public interface ToolboxManager {

        boolean hasAccessToToolbox();

        Messages.ToolboxItem[] getToolboxItems();

        void performToolboxOperation(Messages.ToolboxOperation operation, String id, String arg);

    }

    public interface CaptureStreamProducer {

        void restartCaptureStreams();

    }

    public interface MessageRouter<T> {

        void routeMessage(T message);

    }

    public interface MessageProcessor<T> {

        boolean processMessage(T message);

    }

    public interface MessagePreparerListener {

        void messageReady(Object message);

    }

    public static class SoundDeviceInfo {

        private String id;
        private String name;

        public SoundDeviceInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override public String toString() {
            // Returning the name lets lists and combo boxes show the device name directly.
            return getName();
        }

    }

    public static class SoundCaptureInfo {

        /**
         * The array is stored and returned as given, not copied, so callers share it.
         */
        private float[] diagnosticLevels;
        private float soundLevel;
        private boolean currentlySending;

        public SoundCaptureInfo(float[] diagnosticLevels, float soundLevel, boolean currentlySending) {
            this.diagnosticLevels = diagnosticLevels;
            this.soundLevel = soundLevel;
            this.currentlySending = currentlySending;
        }

        public float[] getDiagnosticLevels() {
            return diagnosticLevels;
        }

        public float getSoundLevel() {
            return soundLevel;
        }

        public boolean isCurrentlySending() {
            return currentlySending;
        }

    }

    public static class GeneralSoundRendererListener implements SoundRenderer.Listener {

        private SoundCapturer soundCapturer;

        public GeneralSoundRendererListener(SoundCapturer soundCapturer) {
            this.soundCapturer = soundCapturer;
        }

        @Override public void runningDeviceChanged() { /* no-op */ }

        @Override public void renderingStartedOrStopped(boolean isRendering, boolean isAloud) {
            // The capturer is told sound is playing aloud only while rendering is active and
            // audible. Stopping, or rendering silently, reports false.
            soundCapturer.setSoundCurrentlyRenderedAloud(isRendering && isAloud);
        }

        @Override public void rendererStartedOrStopped(boolean isRendering, UUID streamID) { /* no-op */ }

    }

}
