package com.zalsalor;

import java.util.List;
import java.util.UUID;

/**
 * Services with both platform-specific and platform-general implementations.
 */
public interface Services {

    /**
     * Annotation tools that turn pointer input into annotation messages
     */
    enum AnnotationTool {
        /** Lets the user draw continuously with the mouse, generating a line from each point to the next */
        Pen(true) {
            // Each call emits one short line from the previous point to the new one, and the
            // strokes stay because removeTemporaryAnnotations does nothing.
            @Override
            public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                // Only the last earlier point is kept, so the result is a pair. Example: after A
                // then B then C, this returns {B, C}. The first call, with null or empty input,
                // yields just {newPoint}.
                currentPoints = currentPoints != null && currentPoints.length != 0 ?
                    new CorePoint[] { currentPoints[currentPoints.length - 1], newPoint } :
                    new CorePoint[] { newPoint };
                enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, Messages.AnnotationShape.LINE, currentPoints, strokeThickness, messagePreparerListener);
                return currentPoints;
            }

            @Override
            public void removeTemporaryAnnotations(CorePoint[] currentPoints, int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                // pen strokes are kept
            }
        },
        /** Lets the user draw a line while the mouse is down */
        Line(true) {
            @Override
            public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                return annotateAsChangingCorners(Messages.AnnotationShape.LINE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
            }

            @Override
            public void removeTemporaryAnnotations(final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                removeTemporaryChangingCorners(Messages.AnnotationShape.LINE, currentPoints, strokeThickness, messagePreparerListener);
            }
        },
        /** Lets the user draw a rectangle while the mouse is down */
        Rectangle(true) {
            @Override
            public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                return annotateAsChangingCorners(Messages.AnnotationShape.RECTANGLE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
            }

            @Override
            public void removeTemporaryAnnotations(final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                removeTemporaryChangingCorners(Messages.AnnotationShape.RECTANGLE, currentPoints, strokeThickness, messagePreparerListener);
            }
        },
        /** Lets the user draw an ellipse while the mouse is down */
        Ellipse(true) {
            @Override
            public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                return annotateAsChangingCorners(Messages.AnnotationShape.ELLIPSE, newPoint, currentPoints, strokeThickness, messagePreparerListener);
            }

            @Override
            public void removeTemporaryAnnotations(final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                removeTemporaryChangingCorners(Messages.AnnotationShape.ELLIPSE, currentPoints, strokeThickness, messagePreparerListener);
            }
        },
        /** Lets the user move a pointer across the screen temporarily */
        Pointer(false) {
            @Override
            public CorePoint[] annotate(CorePoint newPoint, CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                // The returned array always holds only the newest point. Earlier pointer positions
                // are not tracked here.
                final CorePoint[] newPoints = { newPoint };
                enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, Messages.AnnotationShape.LINE, newPoints, strokeThickness, messagePreparerListener);
                return newPoints;
            }

            // Every point passed in is removed with its own one-point REMOVE message, matching the
            // one-point ADD messages sent by annotate. A null array sends nothing.
            @Override
            public void removeTemporaryAnnotations(final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
                // remove each point with its own remove operation
                if (currentPoints != null) {
                    for (final CorePoint currentPoint : currentPoints) {
                        enqueueAnnotationMessage(Messages.AnnotationOperationType.REMOVE, Messages.AnnotationShape.LINE, new CorePoint[] { currentPoint }, strokeThickness, messagePreparerListener);
                    }
                }
            }
        };

        /**
         * Pointer is the only tool built with false.
         */
        private boolean isAvailableInMenu;

        AnnotationTool(final boolean isAvailableInMenu) {
            this.isAvailableInMenu = isAvailableInMenu;
        }

        public boolean isAvailableInMenu() {
            return isAvailableInMenu;
        }

        /**
         * The returned array is what the caller passes back as currentPoints on the next call.
         * Null or empty currentPoints starts a new annotation.
         */
        public abstract CorePoint[] annotate(final CorePoint newPoint, final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener);

        public abstract void removeTemporaryAnnotations(final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener);

        protected void enqueueAnnotationMessage(final Messages.AnnotationOperationType operationType, final Messages.AnnotationShape shape, final CorePoint[] points, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
            // The array is cloned so later changes to the caller's array do not alter the queued
            // message. The CorePoint objects themselves are shared.
            messagePreparerListener.messageReady(new Messages.ClientAnnotationMessage(operationType, shape, points.clone(), strokeThickness));
        }

        /**
         * Keeps the first point as a fixed anchor and replaces the second with the newest point.
         * Example: A, then B, then C gives {A, B}, then {A, C}. Every call ADDs a whole new shape
         * for the current corners.
         */
        protected CorePoint[] annotateAsChangingCorners(final Messages.AnnotationShape shape, CorePoint newPoint, CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
            currentPoints =
                currentPoints != null && currentPoints.length != 0 ? new CorePoint[] { currentPoints[0], newPoint } :
                new CorePoint[] { newPoint };
            enqueueAnnotationMessage(Messages.AnnotationOperationType.ADD, shape, currentPoints, strokeThickness, messagePreparerListener);
            return currentPoints;
        }

        /**
         * Sends one REMOVE for the given corners. Null means nothing was drawn, so no message is
         * sent.
         */
        protected void removeTemporaryChangingCorners(final Messages.AnnotationShape shape, final CorePoint[] currentPoints, final int strokeThickness, final MessagePreparerListener messagePreparerListener) {
            if (currentPoints != null) enqueueAnnotationMessage(Messages.AnnotationOperationType.REMOVE, shape, currentPoints, strokeThickness, messagePreparerListener);
        }
    }

    /** Represents an annotation stroke width using names */
    enum AnnotationStrokeThickness {
        /**
         * Stroke widths in pixels. Each step is three times the last.
         */
        Thin(4),
        Medium(12),
        Thick(36);

        private int numPixels;

        AnnotationStrokeThickness(final int numPixels) {
            this.numPixels = numPixels;
        }

        public int getNumPixels() {
            return numPixels;
        }
    }

    interface CaptureStreamProducer {
        void restartCaptureStreams();
    }

    class GeneralSoundRendererListener implements SoundRenderer.Listener {
        private SoundCapturer soundCapturer;

        public GeneralSoundRendererListener(final SoundCapturer soundCapturer) {
            this.soundCapturer = soundCapturer;
        }

        public void runningDeviceChanged() { }

        public void rendererStartedOrStopped(boolean started, UUID rendererInstanceID) {}

        /**
         * The capturer is marked as playing aloud only while rendering is started and aloud. Any
         * stop clears the flag.
         */
        public void renderingStartedOrStopped(boolean started, boolean renderingAloud) {
            soundCapturer.setSoundCurrentlyRenderedAloud(started && renderingAloud);
        }
    }

    interface MessagePreparerListener {
        void messageReady(Object message);
    }

    interface MessageProcessor<T> {
        boolean processMessage(final T message);
    }

    interface MessageRouter<T> {
        void routeMessage(final T message);
    }

    /** Contains information about a sound device for display to the user */
    class SoundDeviceInfo {
        private String id;
        private String name;

        public SoundDeviceInfo(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public String getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the name, so the device shows by name wherever it is turned into text.
         */
        @Override
        public String toString() {
            return getName();
        }
    }

    /** Represents a sound capture or render device manager */
    interface SoundDeviceManager {
        List<SoundDeviceInfo> getDevices();
        String getRunningDeviceID();
        String getUserSelectedDeviceID();
        void setUserSelectedDeviceID(String deviceID);
        String tryGetDefaultDeviceID();
    }

    /** Provides information about the status of a sound capturer and its latest processed batch of samples. */
    class SoundCaptureInfo {
        /**
         * The array is stored and returned as given, not copied, so callers share it.
         */
        private float[] diagnosticLevels;
        private float soundLevel;
        private boolean currentlySending;

        /**
         * diagnosticLevels is stored as given. It is null when dynamic thresholding is off, and
         * otherwise {noiseFloor, silenceThreshold}.
         */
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

    interface SoundDeviceManagerListener {
        void runningDeviceChanged();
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
    /**
     * The names a program argument may carry before its "=".
     */
    enum ProgramArgumentType {
        MAIN_ACTION, MAIN_ACTION_ARGUMENT, ENABLE_TRACE, CLIENT_LAUNCH_PARAMETERS, JNLP_ATTACHMENTS
    }
}
