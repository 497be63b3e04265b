package com.zalsalor;

import com.zalsalor.Messages.DesktopSizeMessageOld;
import com.zalsalor.Messages.ScreenCodecID;
import com.zalsalor.Messages.ScreenFlushMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class IncrementalScreenCapturer extends ScreenCapturer {

	private static final TraceSource TRACE_SOURCE = new TraceSource(IncrementalScreenCapturer.class, false);

	private int minFrameIntervalMilliseconds, maxFrameIntervalMilliseconds, frameDelayMultiple;
	private CoreRect captureNativeCropBounds;

	public IncrementalScreenCapturer(Services.MessagePreparerListener messagePreparerListener, WaitChecker waitChecker, int minFrameIntervalMilliseconds, int maxFrameIntervalMilliseconds, int frameDelayMultiple) {
		super(messagePreparerListener, waitChecker, CaptureLevel.LIVE);
		this.minFrameIntervalMilliseconds = minFrameIntervalMilliseconds;
		this.maxFrameIntervalMilliseconds = maxFrameIntervalMilliseconds;
		this.frameDelayMultiple = frameDelayMultiple;
		shouldKeepRunningMonitorCaptureLoopSyncLock = new Object();
	}

	public CoreRect getCaptureNativeCropBounds() {
		return captureNativeCropBounds;
	}

	public void setCaptureNativeCropBounds(CoreRect captureNativeCropBounds) {
		this.captureNativeCropBounds = captureNativeCropBounds;
	}

	private boolean shouldKeepRunningMonitorCaptureLoop;
	private final Object shouldKeepRunningMonitorCaptureLoopSyncLock;

	public boolean shouldKeepRunningMonitorCaptureLoop() {
		synchronized (shouldKeepRunningMonitorCaptureLoopSyncLock) {
			return shouldKeepRunningMonitorCaptureLoop;
		}
	}

	public void setKeepRunningMonitorCaptureLoop(boolean shouldKeepRunningMonitorCaptureLoop) {
		synchronized (shouldKeepRunningMonitorCaptureLoopSyncLock) {
			this.shouldKeepRunningMonitorCaptureLoop = shouldKeepRunningMonitorCaptureLoop;
		}
	}

	protected abstract MonitorManager[] createMonitorManagers() throws Throwable;

	@Override
	protected void run(final int streamID, final Delegates.Supplier<Boolean> shouldKeepCapturingSupplier, final EncoderParameters encoderParameters) throws Throwable {
		while (shouldKeepCapturingSupplier.get()) {
			MonitorManager[] monitorManagers = null;
			try {
				monitorManagers = createMonitorManagers();
				final CoreRect[] monitorNativeBounds = new CoreRect[monitorManagers.length];
				for (int i = 0; i < monitorManagers.length; i++) {
					monitorNativeBounds[i] = monitorManagers[i].getMonitorNativeBounds();
				}
				final CoreRect currentCaptureNativeCropBounds = getCaptureNativeCropBounds();
				DesktopSizeMessageOld desktopSizeMessage = new DesktopSizeMessageOld();
				desktopSizeMessage.streamID = streamID;
				final CoreSize desktopSize;
				final CorePoint nativeVirtualOffset;
				if (currentCaptureNativeCropBounds == null) {
					// The top-left corner of the whole desktop becomes the virtual origin.
					// Monitors at (-1920,0) and (0,0), each 1920 wide, map to (0,0) and (1920,0).
					CoreRect desktopNativeBounds = getEntireDesktopNativeBounds(monitorNativeBounds);
					desktopSize = desktopNativeBounds.getSize();
					nativeVirtualOffset = desktopNativeBounds.getPosition();
					desktopSizeMessage.monitorVirtualBounds = getMonitorVirtualBounds(monitorNativeBounds, nativeVirtualOffset);
				} else {
					// With a crop, the virtual origin is the crop's corner, and the client sees a
					// single monitor covering the whole crop.
					CoreRect validCaptureNativeCropBounds = currentCaptureNativeCropBounds.intersection(getEntireDesktopNativeBounds(monitorNativeBounds));
					desktopSize = validCaptureNativeCropBounds.getSize();
					nativeVirtualOffset = validCaptureNativeCropBounds.getPosition();
					desktopSizeMessage.monitorVirtualBounds = new CoreRect[] { new CoreRect(new CorePoint(), desktopSize) };
				}
				messageReady(desktopSizeMessage);
				updateViewport(new CoreRect(new CorePoint(), desktopSize));
				List<Delegates.ThrowingRunnable<Throwable>> monitorCaptureProcs = new ArrayList<Delegates.ThrowingRunnable<Throwable>>();
				for (int i = 0; i < monitorManagers.length; i++) {
					final MonitorManager currentMonitorManager = monitorManagers[i];
					final CoreRect currentMonitorNativeBounds = monitorNativeBounds[i];
					monitorCaptureProcs.add(new Delegates.ThrowingRunnable<Throwable>() {
						@Override
						public void run() throws Throwable {
							CoreRect lastVirtualViewport = null;
							ScreenCodecID[] lastCodecIDs = null;
							// Each monitor has its own ScreenChangeManager, so tiles are aligned to that monitor's origin.
							final ScreenChangeManager screenChangeManager = new ScreenChangeManager(new CoreSize(currentMonitorNativeBounds.width, currentMonitorNativeBounds.height), Constants.ScreenCapturerTileSize);
							// A change in crop bounds ends this loop, so the outer loop rebuilds
							// the monitors and sends a new desktop size.
							while (shouldKeepCapturingSupplier.get() && Extensions.equals(currentCaptureNativeCropBounds, getCaptureNativeCropBounds()) && shouldKeepRunningMonitorCaptureLoop()) {
								ScreenCodecID[] codecIDs = getCodecIDs();
								CoreRect virtualViewport = getViewport().intersection(new CoreRect(new CorePoint(), desktopSize));
								boolean codecOrViewportChanged = virtualViewport != lastVirtualViewport || !Arrays.equals(lastCodecIDs, getCodecIDs());
								// Polls every 10 ms while there is nothing to capture or capturing
								// should wait.
								if (virtualViewport == null || virtualViewport.isEmpty() || shouldWait()) {
									waitUnlessSignaled(10);
								} else {
									long captureStartTickCount = System.currentTimeMillis();
									// Translate from native screen coordinates to capturing-relative coordinate space.
									CoreRect selectedMonitorAreaVirtualBounds = currentMonitorNativeBounds.offset(-nativeVirtualOffset.x, -nativeVirtualOffset.y);
									CoreRect captureVirtualBounds = virtualViewport.intersection(selectedMonitorAreaVirtualBounds);
									// Monitor-local coordinates are the space the per-monitor
									// ScreenChangeManager tiles.
									CoreRect captureScreenBounds = captureVirtualBounds.offset(-selectedMonitorAreaVirtualBounds.x, -selectedMonitorAreaVirtualBounds.y);
									if (!captureVirtualBounds.isEmpty()) {
										if (currentMonitorManager instanceof PullMonitorManager) {
											PullMonitorManager pullMonitorManager = (PullMonitorManager) currentMonitorManager;
											CoreRect alignedBlittableBounds = screenChangeManager.alignToTiles(captureScreenBounds);
											Blittable monitorCapture = pullMonitorManager.captureMonitor(alignedBlittableBounds);
											encode(streamID, encoderParameters, codecIDs, monitorCapture, alignedBlittableBounds, selectedMonitorAreaVirtualBounds.x, selectedMonitorAreaVirtualBounds.y, screenChangeManager);
										} else if (currentMonitorManager instanceof StreamMonitorManager) {
											StreamMonitorManager streamMonitorManager = (StreamMonitorManager) currentMonitorManager;
											streamMonitorManager.updateScreenData();
											if (streamMonitorManager.hasDirtyData() || codecOrViewportChanged) {
												// After a codec or viewport change, the whole
												// visible monitor area is rehashed rather than only
												// the reported dirty area.
												CoreRect screenDirtyBounds = codecOrViewportChanged ? captureScreenBounds : streamMonitorManager.getScreenDirtyBounds();
												CoreRect alignedBlittableBounds = screenChangeManager.alignToTiles(screenDirtyBounds);
												encode(streamID, encoderParameters, codecIDs, streamMonitorManager.getMonitorBlittable(), alignedBlittableBounds, selectedMonitorAreaVirtualBounds.x, selectedMonitorAreaVirtualBounds.y, screenChangeManager);
											}
										}
									}
									waitUnlessStoppingBetweenFrames(captureStartTickCount);
									lastVirtualViewport = virtualViewport;
									lastCodecIDs = getCodecIDs();
								}
							}
						}
					});
				}
				// This must be set before the procs start. A failure in any monitor clears it,
				// which ends the capture loops of all the other monitors too.
				setKeepRunningMonitorCaptureLoop(true);
				Extensions.runParallelSync(monitorCaptureProcs, new Delegates.Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						if (throwable != null) {
							setKeepRunningMonitorCaptureLoop(false);
						}
					}
				});
			} catch (InvalidMonitorException ex) {
				// Monitors are recreated after a short pause.
				Extensions.sleepQuietly(10);
			} finally {
				// Here monitorManagers is null when createMonitorManagers threw.
				if (monitorManagers != null) {
					for (MonitorManager monitorManager : monitorManagers) {
						monitorManager.close();
					}
				}
			}
		}
	}

	protected void waitUnlessStoppingBetweenFrames(long startTicks) {
		// Delay is the capture time times frameDelayMultiple, spread across the cores, then
		// bounded by the minimum and maximum intervals. For example, 30 ms with a multiple of 4 on
		// 2 cores gives 60 ms. With 4 or more cores the raw delay is 0, so the bounding raises it
		// to the minimum.
		long ticksBetweenFrames = (System.currentTimeMillis() - startTicks) * frameDelayMultiple;
		int cores = Runtime.getRuntime().availableProcessors();
		if (cores >= 4) {
			ticksBetweenFrames = 0;
		} else {
			ticksBetweenFrames /= cores;
		}
		waitUnlessStopping(startTicks, Extensions.getBoundedValue(minFrameIntervalMilliseconds, ticksBetweenFrames, maxFrameIntervalMilliseconds));
	}

	protected boolean encode(final int streamID, final EncoderParameters encoderParameters, final ScreenCodecID[] codecIDs, final Blittable blittable, CoreRect blittableEncodeBounds, final int blittableVirtualOffsetX, final int blittableVirtualOffsetY, final ScreenChangeManager screenChangeManager)
			throws IOException {
		boolean encodedAny = false;
		final Delegates.ThrowableBiFunction<ScreenCodecID, Boolean, Boolean, IOException> encoderBiFunction = new Delegates.ThrowableBiFunction<ScreenCodecID, Boolean, Boolean, IOException>() {
			public Boolean apply(ScreenCodecID codecID, Boolean photoOrFlat) throws IOException {
				boolean encodedAny = false;
				synchronized (encoderParameters) {
					// A null photoOrFlat means a single codec encodes everything. Otherwise the
					// loop stops as soon as usePhotoOrFlat no longer matches the requested kind.
					// Each pass takes one rectangle of at most about 200 tiles.
					while (photoOrFlat == null || photoOrFlat == encoderParameters.usePhotoOrFlat) {
						CoreRect encodedBounds = screenChangeManager.cleanNextDirtyBounds(blittableEncodeBounds, Constants.EncoderStopExpansionTileCount);
						if (encodedBounds == null) {
							break;
						}
						encode(streamID, encoderParameters, codecID, blittable, encodedBounds, blittableVirtualOffsetX, blittableVirtualOffsetY);
						encodedAny = true;
					}
				}
				return encodedAny;
			}

		};
		// The hash seed depends on the codecs, so a codec change marks every tile dirty.
		int hashSeed = 0;
		for (final ScreenCodecID codecID : codecIDs) {
			hashSeed += codecID.getValue();
		}
		// Hashing is done outside the encoder lock; only dirty tiles are encoded afterwards.
		screenChangeManager.hashTiles(blittable, blittableEncodeBounds, hashSeed);
		if (codecIDs.length == 1) {
			encodedAny = encoderBiFunction.apply(codecIDs[0], null);
		} else if (codecIDs.length >= 2) {
			synchronized (encoderParameters) {
				if (encoderParameters.usePhotoOrFlat) {
					// One random dirty tile is also encoded with TestCoder_ZStandard. It is not
					// marked processed, so the normal pass below still encodes it.
					CoreRect randomlyPickedBounds = screenChangeManager.pickRandomBounds(blittableEncodeBounds);
					if (randomlyPickedBounds != null) {
						// The picked tile may extend past the encode bounds.
						randomlyPickedBounds = randomlyPickedBounds.intersection(blittableEncodeBounds);
						encode(streamID, encoderParameters, ScreenCodecID.TestCoder_ZStandard, blittable, randomlyPickedBounds, blittableVirtualOffsetX, blittableVirtualOffsetY);
					}
				}
			}
			// Flat content is encoded first, then photographic. Each pass runs only while
			// usePhotoOrFlat matches its kind.
			ScreenCodecID flatCodecID = Extensions.firstOrDefault(Arrays.asList(codecIDs), new Delegates.Predicate<ScreenCodecID>() {
				public boolean test(ScreenCodecID codecID) {
					return !codecID.isPhotographic();
				}
			});
			if (flatCodecID != null) {
				encodedAny = encoderBiFunction.apply(flatCodecID, false);
			}
			ScreenCodecID photoCodecID = Extensions.firstOrDefault(Arrays.asList(codecIDs), new Delegates.Predicate<ScreenCodecID>() {
				public boolean test(ScreenCodecID codecID) {
					return codecID.isPhotographic();
				}
			});
			if (photoCodecID != null) {
				// The result is true if either pass encoded anything.
				encodedAny |= encoderBiFunction.apply(photoCodecID, true);
			}
		}
		// A flush is sent only after something was encoded, and only to protocol version 17 or
		// later.
		if (encodedAny && OSToolkit.getInstance().getProtocolVersion() >= 17) {
			ScreenFlushMessage screenFlushMessage = new ScreenFlushMessage();
			screenFlushMessage.streamID = streamID;
			messageReady(screenFlushMessage);
		}
		return encodedAny;
	}

	private CoreRect[] getMonitorVirtualBounds(CoreRect[] monitorNativeBounds, CorePoint nativeVirtualOffset) {
		CoreRect[] monitorVirtualBounds = new CoreRect[monitorNativeBounds.length];
		for (int i = 0; i < monitorVirtualBounds.length; i++) {
			monitorVirtualBounds[i] = monitorNativeBounds[i].offset(-nativeVirtualOffset.x, -nativeVirtualOffset.y);
		}
		return monitorVirtualBounds;
	}

	private CoreRect getEntireDesktopNativeBounds(CoreRect[] monitorNativeBounds) {
		CoreRect desktopNativeBounds =  new CoreRect();
		for (int i = 0; i < monitorNativeBounds.length; i++) {
			desktopNativeBounds = desktopNativeBounds.union(monitorNativeBounds[i]);
		}
		return desktopNativeBounds;
	}

	public class ScreenChangeManager {

		private int[][] processedTileHashes;
		private int[][] unprocessedTileHashes;
		private int[] tileWidths;
		public CoreSize screenSize;
		public int tileSize;

		public ScreenChangeManager(CoreSize screenSize, int tileSize) {
			this.screenSize = screenSize;
			this.tileSize = tileSize;
			CoreRect tileBounds = getContainingTileBounds(new CoreRect(new CorePoint(), this.screenSize));
			// Both arrays are indexed [row][column] and start at zero.
			processedTileHashes = new int[tileBounds.height][tileBounds.width];
			unprocessedTileHashes = new int[tileBounds.height][tileBounds.width];
			tileWidths = new int[tileBounds.width];
			Arrays.fill(tileWidths, tileSize);
			// Only the width remainder is stored. The row loop in hashTiles handles the shorter
			// bottom tiles.
			if (this.screenSize.width % this.tileSize != 0) {
				tileWidths[tileWidths.length - 1] = this.screenSize.width % tileSize;
			}
		}

		public CoreRect alignToTiles(CoreRect bounds) {
			CoreRect tileBounds = getContainingTileBounds(bounds);
			return getPixelBounds(tileBounds);
		}

		public CoreRect cleanNextDirtyBounds(CoreRect pixelBounds, int stopExpansionTileCount) {
			CoreRect tileBounds = getContainingTileBounds(pixelBounds);
			CoreRect cleanedTileBounds = cleanDirtyScreenTiles(tileBounds, stopExpansionTileCount);
			return cleanedTileBounds == null ? null : getPixelBounds(cleanedTileBounds);
		}

		public CoreRect pickRandomBounds(CoreRect pixelBounds) {
			CoreRect tileBounds = getContainingTileBounds(pixelBounds);
			ArrayList<CorePoint> dirtyTilesList = new ArrayList<>();
			for (int y = tileBounds.getTop(); y < tileBounds.getBottom(); y++) {
				for (int x = tileBounds.getLeft(); x < tileBounds.getRight(); x++) {
					if (isScreenTileDirty(x, y)) {
						dirtyTilesList.add(new CorePoint(x, y));
					}
				}
			}
			if (dirtyTilesList.size() == 0) {
				return null;
			}
			Random randomPicker = new Random();
			int pickedTileIndex = randomPicker.nextInt(dirtyTilesList.size());
			CorePoint pickedTile = dirtyTilesList.get(pickedTileIndex);
			// Returns the pixel rectangle of one tile, clamped to the screen.
			return getPixelBounds(new CoreRect(pickedTile.x, pickedTile.y, 1, 1));
		}

		public void hashTiles(Blittable blittable, CoreRect pixelBounds, int hashSeed) {
			CoreRect tileBounds = getContainingTileBounds(pixelBounds);
			CoreRect containingPixelBounds = getPixelBounds(tileBounds);
			BitmapData bitmapData = blittable.acquireBitmapData(containingPixelBounds);
			int tilesRight = tileBounds.getRight();
			try {
				for (int y = tileBounds.y; y < tileBounds.getBottom(); y++) {
					for (int x = tileBounds.x; x < tilesRight; x++) {
						// Each tile in range is reseeded, then accumulates every pixel row it
						// covers. Tiles outside the range keep their previous hash.
						unprocessedTileHashes[y][x] = hashSeed;
					}
				}
				int tileY = tileBounds.y;
				for (int pixelY = 0; pixelY < containingPixelBounds.height; pixelY++) {
					IntArraySegment rowRgbPixelData = bitmapData.getRowRgbPixelData(pixelY);
					// currentOffset walks the whole row. This only works because the row width
					// equals the sum of tileWidths over the range. With width 1000 and tile size
					// 32 there are 32 tile columns, and the last is 8 pixels wide: 31*32+8 = 1000.
					for (int tileX = tileBounds.x, currentOffset = rowRgbPixelData.offset; tileX < tilesRight; tileX++) {
						for (int i = 0; i < tileWidths[tileX]; i++) {
							// Shift-add-xor hash over the pixels of each tile row.
							unprocessedTileHashes[tileY][tileX] ^= (unprocessedTileHashes[tileY][tileX] << 5) + rowRgbPixelData.array[currentOffset++] + (unprocessedTileHashes[tileY][tileX] >> 2);
						}
					}
					// Here containingPixelBounds.y is a multiple of tileSize, so pixel row 0
					// starts a tile row. The bottom edge tile just gets fewer rows.
					if ((pixelY + 1) % tileSize == 0) {
						tileY++;
					}
				}
			} finally {
				blittable.releaseBitmapData(bitmapData);
			}
		}

		public CoreRect getContainingTileBounds(CoreRect pixelBounds) {
			// Left and top round toward minus infinity, and right and bottom round toward plus
			// infinity, so the result always covers the pixels. With tile size 32, a left of -5
			// gives -1, and a right of -5 gives 0.
			int left = pixelBounds.getLeft() >= 0 ? pixelBounds.getLeft() / tileSize : -Extensions.divUp(-pixelBounds.getLeft(), tileSize);
			int top = pixelBounds.getTop() >= 0 ? pixelBounds.getTop() / tileSize : -Extensions.divUp(-pixelBounds.getTop(), tileSize);
			int right = pixelBounds.getRight() >= 0 ? Extensions.divUp(pixelBounds.getRight(), tileSize) : pixelBounds.getRight() / tileSize;
			int bottom = pixelBounds.getBottom() >= 0 ? Extensions.divUp(pixelBounds .getBottom(), tileSize) : pixelBounds.getBottom() / tileSize;
			return CoreRect.FromLTRB(left, top, right, bottom);
		}

		public CoreRect getPixelBounds(CoreRect tileBounds) {
			int left = tileBounds.getLeft() * tileSize;
			int top = tileBounds.getTop() * tileSize;
			// Right and bottom are clamped to the screen so edge tiles stay in range. Left and top
			// are not clamped.
			int right = Math.min(tileBounds.getRight() * tileSize, screenSize.width);
			int bottom = Math.min(tileBounds.getBottom() * tileSize, screenSize.height);
			return CoreRect.FromLTRB(left, top, right, bottom);
		}

		private boolean isScreenTileDirty(int tileX, int tileY){
			return unprocessedTileHashes[tileY][tileX] != processedTileHashes[tileY][tileX];
		}

		private CorePoint getFirstDirtyScreenTile(CoreRect tileBounds) {
			int bottom = tileBounds.getBottom();
			int right = tileBounds.getRight();
			for (int y = tileBounds.y; y < bottom; y++) {
				for (int x = tileBounds.x; x < right; x++) {
					if (scoreTile(x, y) > 0) {
						return new CorePoint(x, y);
					}
				}
			}
			return null;
		}

		private CoreRect cleanDirtyScreenTiles(CoreRect maximumTileBounds, int stopExpansionTileCount) {
			CorePoint firstTile = getFirstDirtyScreenTile(maximumTileBounds);
			if (firstTile == null) {
				return null;
			}
			CoreRect firstTileBounds = new CoreRect(firstTile.x, firstTile.y, 1, 1);
			CoreRect expandedTileBounds = expandBounds(firstTileBounds, maximumTileBounds, stopExpansionTileCount);
			int bottom = expandedTileBounds.getBottom();
			int right = expandedTileBounds.getRight();
			for (int y = expandedTileBounds.getTop(); y < bottom; y++) {
				for (int x = expandedTileBounds.getLeft(); x < right; x++) {
					// Copying the hashes marks every tile in the rectangle as processed, including
					// the clean ones. Each call therefore cleans at least the first dirty tile,
					// which guarantees that the caller's loop ends.
					processedTileHashes[y][x] = unprocessedTileHashes[y][x];
				}
			}
			return expandedTileBounds;
		}

		private static final float MinExpansionScore = 0.3f;

		private float scoreTile(int tileX, int tileY) {
			return isScreenTileDirty(tileX, tileY) ? TileDirtyScore : TileCleanScore;
		}

		private static final float TileCleanScore = -1;
		private static final float TileDirtyScore = 1;

		private CoreRect expandBounds(CoreRect originalBounds, CoreRect maximumBounds, int stopExpansionTileCount) {
			int left = originalBounds.getLeft();
			int right = originalBounds.getRight();
			int top = originalBounds.getTop();
			int bottom = originalBounds.getBottom();
			int maxBottom = maximumBounds.getBottom();
			int maxRight = maximumBounds.getRight();
			// Expansions are tried in this order: right, then down, then left, each by 1 to 3
			// tiles. The first one that passes is taken and the search restarts. There is no
			// upward step because the first dirty tile comes from a top-down row scan, so the rows
			// above it inside the maximum bounds hold only clean tiles.
			CorePoint[] expansions = new CorePoint[] { new CorePoint(1, 0), new CorePoint(2, 0), new CorePoint(3, 0), new CorePoint(0, 1), new CorePoint(0, 2), new CorePoint(0, 3), new CorePoint(-1, 0), new CorePoint(-2, 0), new CorePoint(-3, 0) };
			while (true) {
				boolean keepExpanding = false;
				CoreRect currentBounds = CoreRect.FromLTRB(left, top, right, bottom);
				for (CorePoint expansion : expansions) {
					float expansionScore = 0;
					int totalTiles = 0;
					int newBottom = bottom + Math.max(expansion.y, 0);
					int newRight = right + Math.max(expansion.x, 0);
					int newLeft = left + Math.min(expansion.x, 0);
					if (newLeft < maximumBounds.getLeft() || newRight > maxRight || newBottom > maxBottom) {
						continue;
					}
					for (int y = top; y < newBottom; y++) {
						for (int x = newLeft; x < newRight; x++) {
							if (!currentBounds.contains(x, y)) {
								expansionScore += scoreTile(x, y);
								totalTiles++;
							}
						}
					}
					// Dirty tiles score 1 and clean tiles score -1, so this averages over the
					// newly added tiles only. The threshold 0.3 needs at least 65% of them dirty.
					// For example, 2 dirty and 1 clean gives 1/3 and is accepted, while 1 dirty
					// and 2 clean gives -1/3 and is rejected. Every expansion adds at least one
					// tile, so totalTiles is never zero here.
					if (expansionScore / totalTiles < MinExpansionScore) {
						continue;
					}
					bottom = newBottom;
					right = newRight;
					left = newLeft;
					keepExpanding = true;
					break;
				}
				// The area can overshoot stopExpansionTileCount by the last accepted step, since
				// the check runs after it.
				if (!keepExpanding || stopExpansionTileCount <= (right - left) * (bottom - top)) {
					break;
				}
			}
			return CoreRect.FromLTRB(left, top, right, bottom);
		}

	}

}
