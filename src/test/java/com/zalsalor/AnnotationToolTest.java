/*
 * Drives the Pen, Rectangle and Pointer annotation tools with three fixed points and records every
 * message they hand to the listener, then checks each recorded message's operation, shape, points
 * and stroke thickness in order. Each tool's annotate returns the points array that its next
 * annotate call receives, and removeTemporaryAnnotations receives the last such array.
 */
package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalsalor.Messages.AnnotationOperationType;
import com.zalsalor.Messages.AnnotationShape;
import com.zalsalor.Messages.ClientAnnotationMessage;
import com.zalsalor.Services.AnnotationTool;

class AnnotationToolTest {
    private final List<ClientAnnotationMessage> sent = new ArrayList<>();
    /**
     * The listener casts every message, so any message of another type would fail the test with a
     * ClassCastException.
     */
    private final Services.MessagePreparerListener listener = message -> sent.add((ClientAnnotationMessage) message);
    private final CorePoint a = new CorePoint(1, 2), b = new CorePoint(3, 4), c = new CorePoint(5, 6);

    private void assertSent(int index, AnnotationOperationType operation, AnnotationShape shape, CorePoint... points) {
        ClientAnnotationMessage message = sent.get(index);
        assertEquals(operation, message.operationType);
        assertEquals(shape, message.shape);
        assertArrayEquals(points, message.points);
        // Every call in this class passes 12 as the thickness, so each recorded message must carry
        // 12.
        assertEquals(12, message.strokeThickness);
    }

    @Test
    void penSendsOneLinePerMoveAndKeepsIt() {
        // The first call passes null as the previous points, and the pen's first message holds
        // only the starting point.
        CorePoint[] points = AnnotationTool.Pen.annotate(a, null, 12, listener);
        points = AnnotationTool.Pen.annotate(b, points, 12, listener);
        points = AnnotationTool.Pen.annotate(c, points, 12, listener);
        // Pen removal adds nothing to the list, which is why the count stays at three and the
        // drawn lines remain.
        AnnotationTool.Pen.removeTemporaryAnnotations(points, 12, listener);

        assertEquals(3, sent.size());
        assertSent(0, AnnotationOperationType.ADD, AnnotationShape.LINE, a);
        assertSent(1, AnnotationOperationType.ADD, AnnotationShape.LINE, a, b);
        assertSent(2, AnnotationOperationType.ADD, AnnotationShape.LINE, b, c);
    }

    @Test
    void changingCornersKeepTheAnchorAndRemoveTheLastShape() {
        CorePoint[] points = AnnotationTool.Rectangle.annotate(a, null, 12, listener);
        points = AnnotationTool.Rectangle.annotate(b, points, 12, listener);
        points = AnnotationTool.Rectangle.annotate(c, points, 12, listener);
        AnnotationTool.Rectangle.removeTemporaryAnnotations(points, 12, listener);
        points[1] = b; // the queued message keeps its own copy of the corners

        // Four messages are expected: the anchor alone, a to b, a to c with the anchor still
        // first, and a single REMOVE for the last corners; the a to b rectangle gets no REMOVE of
        // its own.
        assertEquals(4, sent.size());
        assertSent(0, AnnotationOperationType.ADD, AnnotationShape.RECTANGLE, a);
        assertSent(1, AnnotationOperationType.ADD, AnnotationShape.RECTANGLE, a, b);
        assertSent(2, AnnotationOperationType.ADD, AnnotationShape.RECTANGLE, a, c);
        assertSent(3, AnnotationOperationType.REMOVE, AnnotationShape.RECTANGLE, a, c);
    }

    @Test
    void pointerSendsSinglePointsAndRemovesEach() {
        // The returned array holds only the new point, so pointer points are replaced rather than
        // accumulated.
        assertArrayEquals(new CorePoint[] { b }, AnnotationTool.Pointer.annotate(b, new CorePoint[] { a }, 12, listener));
        AnnotationTool.Pointer.removeTemporaryAnnotations(new CorePoint[] { a, b }, 12, listener);
        // Passing null adds no message, as the total of three shows.
        AnnotationTool.Pointer.removeTemporaryAnnotations(null, 12, listener);

        assertEquals(3, sent.size());
        assertSent(0, AnnotationOperationType.ADD, AnnotationShape.LINE, b);
        assertSent(1, AnnotationOperationType.REMOVE, AnnotationShape.LINE, a);
        assertSent(2, AnnotationOperationType.REMOVE, AnnotationShape.LINE, b);
    }
}
