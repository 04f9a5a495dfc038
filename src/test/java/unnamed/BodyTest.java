/*
 * Exercises Body end to end on small shapes in fixed point: building, cached queries, moving,
 * constraints and drawing. Most cases start from square(), a 4x4 body whose flags choose which
 * optional parts build creates. Later checks depend on earlier calls in the same test, because
 * Body caches bounds, centroid and anchor until boundsDirty is set or resetCaches runs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/**
 * Build, query, move and draw a soft body. Positions are fixed point, 1024 a unit.
 */
public class BodyTest {

    // A 4x4 square, clockwise on screen: (0,0), (4,0), (4,4), (0,4)
    private static Body square(boolean collision, boolean breaks, boolean origin, boolean restShape) {
        Body body = new Body(0, collision, breaks, origin, restShape);
        body.addPoints(new Vec2[] {new Vec2(0, 0), new Vec2(4096, 0), new Vec2(4096, 4096)}, 1);
        body.addPoint(new Particle(new Vec2(0, 4096), 1));
        // All four factors at 1024 make each ring link restore its length fully in one apply.
        body.addRingLinks(1024, 1024, 1024, 1024);
        body.build();
        return body;
    }

    @Test
    public void buildsASoftBodyAndFreezesWhatIsPending() {
        Body body = square(true, true, true, true);
        assertEquals(4, body.points.length);
        assertEquals(4, body.links.length);
        // 4x4 units is 16 square units, held as 16*1024; the perimeter 4*4096 = 16384 is also
        // 16*1024.
        assertEquals(16 * 1024, body.area);
        assertEquals(16 * 1024, body.totalLength);
        assertEquals(4, body.extraLinks.length);
        assertEquals(4, body.restPoints.length);
        // Rest points are separate copies of the positions, with the maximum mass.
        assertEquals(Integer.MAX_VALUE, body.restPoints[2].mass);
        assertNotSame(body.points[2].pos, body.restPoints[2].pos);
        assertEquals(4096, body.restPoints[2].pos.x);
        // The origin is the square's centre, (2, 2) units.
        assertEquals(2048, body.origin.x);
        assertEquals(2048, body.origin.y);

        Body other = square(false, false, false, false);
        assertEquals(null, other.extraLinks);
        assertEquals(null, other.restPoints);
        Particle late = new Particle(new Vec2(), 1);
        // Points, links and neighbours added after build wait in pending lists; freezeLists moves
        // them into the final arrays, and adding the same neighbour twice keeps a single entry.
        body.addPoint(late);
        body.addLink(new Link(late, body.points[0], 1024, 1024, -1));
        body.addNeighbor(other);
        body.addNeighbor(other);
        body.freezeLists();
        assertSame(late, body.finalPoints[0]);
        assertEquals(1, body.finalLinks.length);
        assertEquals(1, body.neighbors.length);
    }

    @Test
    public void ringOfAnOddCountIsClosed() {
        Body body = new Body(0, false, false, false, false);
        for (int i = 0; i < 5; i++) {
            body.addPoint(new Particle(new Vec2(i * 1024, 0), 1));
        }
        body.addRingLinks(1024, 1024, 1024, 1024);
        body.build();
        assertEquals(5, body.links.length);
        // The closing link (4,0) pulls the ends together once applied.
        body.points[4].pos.x = 8192;
        body.links[4].apply();
        assertEquals(4096, body.points[4].pos.x - body.points[0].pos.x);
    }

    @Test
    public void queriesABody() {
        Body body = square(false, false, false, false);
        assertArrayEquals(new int[] {0, 0, 4096, 4096}, body.getBounds());
        body.points[2].pos.x = 8192;
        // Bounds are cached, so the old right edge 4096 persists until boundsDirty is set.
        assertEquals(4096, body.getBounds()[2]);
        body.boundsDirty = true;
        assertEquals(8192, body.getBounds()[2]);
        // With point 2 at (8,4) the shape is a trapezoid: (4+8)/2*4 = 24 square units.
        assertEquals(24 * 1024, body.computeArea());
        assertTrue(body.containsPoint(new Vec2(2048, 2048)));
        assertFalse(body.containsPoint(new Vec2(-1024, 2048)));

        // Flag 0x10 leaves point 2 out of the centroid, which becomes the mean of (0,0), (4096,0)
        // and (0,4096).
        body.points[2].flags = 0x10;
        assertEquals(4096 / 3, body.getCentroid().x);
        assertEquals(4096 / 3, body.getCentroid().y);
        body.points[3].pos.x = 3072;
        assertEquals(4096 / 3, body.getCentroid().x);
        body.resetCaches();
        // After the reset, x = (0 + 4096 + 3072)/3 = 7168/3.
        assertEquals(7168 / 3, body.getCentroid().x);
        // Anchor: flag 1 or 4 selects, unless state bit 2 asks for flag 2
        body.points[0].flags = 1;
        body.points[1].flags = 4;
        // Points 0 and 1 are selected; their midpoint (2048, 0) minus the centroid (7168/3,
        // 4096/3) gives the anchor.
        assertEquals(2048 - 7168 / 3, body.getAnchor().x);
        assertEquals(0 - 4096 / 3, body.getAnchor().y);
        body.state = 2;
        body.resetCaches();
        // No point has flag 2, so the anchor falls back to zero.
        assertEquals(0, body.getAnchor().x);
        assertEquals(0, body.getAnchor().y);

        body.points[0].pos.x += 4096;
        // Moves since prev: point 2 by 4 units, point 3 by 3, point 0 by 4
        assertEquals((4096 + 3072 + 4096) / 4, body.getDisplacement().x);
        assertSame(body.points, body.getRenderPoints());
        Body rest = square(false, false, false, true);
        // With a rest shape, drawing uses restPoints instead of the live points.
        assertSame(rest.restPoints, rest.getRenderPoints());
    }

    @Test
    public void anchorIsUpWhenEveryPointCounts() {
        Body body = square(false, false, false, false);
        for (int i = 0; i < 4; i++) {
            body.points[i].flags = 1;
        }
        assertEquals(0, body.getAnchor().x);
        assertEquals(1024, body.getAnchor().y);
    }

    @Test
    public void movesAndConstrainsABody() {
        Body body = square(false, true, false, false);
        body.points[1].mass = Integer.MAX_VALUE;
        body.translate(new Vec2(100, 200));
        assertEquals(100, body.points[0].offset.x);
        // The point with maximum mass takes no offset, and translate leaves pos alone.
        assertEquals(0, body.points[1].offset.x);
        assertEquals(0, body.points[0].pos.x);
        body.offsetAll(new Vec2(10, 0));
        assertEquals(10, body.points[0].pos.x);
        // offsetAll moves pos directly, the heavy point included.
        assertEquals(4106, body.points[1].pos.x);

        // 16 units a step is capped to 8; 1 unit a step is left alone
        body.points[0].prev.x = body.points[0].pos.x - 16384;
        body.points[1].prev.x = body.points[1].pos.x - 1024;
        body.limitSpeed();
        assertEquals(8192, body.points[0].pos.x - body.points[0].prev.x);
        assertEquals(1024, body.points[1].pos.x - body.points[1].prev.x);
    }

    @Test
    public void shiftVerticalPushesPointsPastTheThreshold() {
        Body body = square(false, false, false, false);
        // Bounds are computed first so the shift has a fresh bottom edge to measure from.
        body.getBounds();
        body.shiftVertical(3072, 100, 0, false);
        assertEquals(0, body.points[0].pos.y);
        // Points 2 and 3, at y 4096, lie past 3072 and move by half of 100.
        assertEquals(4096 - 50, body.points[2].pos.y);
        // The mean vertical motion, -25 now, shifted right by 1, takes back part of the push
        body.shiftVertical(3072, 100, 1, true);
        assertEquals(-50 + 13, body.points[0].pos.y);
        // Nothing past the threshold: nothing moves
        body.shiftVertical(8192, 100, 0, true);
        assertEquals(-37, body.points[0].pos.y);
    }

    @Test
    public void extraLinksQueueUntilFullAndApplyInOrder() {
        Body body = square(false, true, false, false);
        Particle a = body.points[0];
        Particle b = body.points[1];
        // square() with breaks on gives four slots; the fifth link is refused.
        assertTrue(body.tryAddExtraLink(new Link(a, b, 1024, 1024, 2048)));
        assertTrue(body.tryAddExtraLink(new Link(a, b, 1024, 1024, 1024)));
        assertTrue(body.tryAddExtraLink(new Link(a, b, 1024, 1024, 2048)));
        assertTrue(body.tryAddExtraLink(new Link(a, b, 1024, 1024, 3072)));
        assertFalse(body.tryAddExtraLink(new Link(a, b, 1024, 1024, 1024)));
        assertTrue(body.hasExtraLinks());
        // Links apply in the order they were queued, so the last one, length 3072, decides the
        // gap; the slots are then emptied.
        body.applyExtraLinks();
        assertEquals(3072, b.pos.x - a.pos.x);
        assertFalse(body.hasExtraLinks());
        assertEquals(null, body.extraLinks[3]);
    }

    @Test
    public void drawsTheClosedOutlineInPixels() {
        Body body = square(false, false, false, false);
        final List<String> calls = new ArrayList<>();
        body.draw(new Graphics() {
            public void setColor(int rgb) {
                calls.add("color " + rgb);
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
                calls.add(x1 + "," + y1 + "-" + x2 + "," + y2);
            }
        }, new Vec2(1024, 2048), 0xFF);
        // Each pixel is (pos + camera) >> 10, so point 0 is at (1,2) and point 1 at (5,2); the
        // colour is set once and each line runs from point i to point i-1, wrapping at 0.
        assertEquals("[color 255, 1,2-1,6, 5,2-1,2, 5,6-5,2, 1,6-5,6]", calls.toString());
    }

    @Test
    public void areaSignFollowsWindingButStoredAreaDoesNot() {
        Body clockwise = square(true, false, false, false);
        Body counter = new Body(0, true, false, false, false);
        counter.addPoints(new Vec2[] {new Vec2(0, 4096), new Vec2(4096, 4096), new Vec2(4096, 0),
            new Vec2(0, 0)}, 1);
        counter.build();
        assertEquals(16 * 1024, clockwise.computeArea());
        // The reversed winding gives a negative computed area, while the area stored at build
        // stays positive.
        assertEquals(-16 * 1024, counter.computeArea());
        assertEquals(16 * 1024, counter.area);
    }

    @Test
    public void rayTestCountsAVertexOnTheRayOnceAndEdgesHalfOpen() {
        Body diamond = new Body(0, false, false, false, false);
        diamond.addPoints(new Vec2[] {new Vec2(0, -2048), new Vec2(2048, 0), new Vec2(0, 2048),
            new Vec2(-2048, 0)}, 1);
        diamond.build();
        // The horizontal ray from these points passes through the diamond's vertex at (±2048, 0),
        // which must count once for the results to hold.
        assertTrue(diamond.containsPoint(new Vec2(0, 0)));
        assertFalse(diamond.containsPoint(new Vec2(-3072, 0)));
        assertFalse(diamond.containsPoint(new Vec2(3072, 0)));
        Body square = square(false, false, false, false);
        // A point on the top edge counts as inside and one on the bottom edge as outside.
        assertTrue(square.containsPoint(new Vec2(2048, 0)));
        assertFalse(square.containsPoint(new Vec2(2048, 4096)));
    }
}
