/*
 * Models a deformable outline as particles joined by links, in fixed point where 1024 stands for
 * 1.0. Building happens in stages: points, links and neighbours are gathered into Vectors, build
 * moves points and links into arrays and derives area, perimeter, rest shape and origin as the
 * constructor flags request, and freezeLists moves whatever was added after that into the final
 * arrays and drops the Vectors. The later queries (bounds, centroid, anchor, containment, drawing)
 * read the points array. Bounds, centroid and anchor are cached, so callers must set boundsDirty
 * or call resetCaches once points move.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Body {

    /**
     * Bit values kept in flags; each is set by one constructor argument and read in build to
     * decide which derived data to create.
     */
    private static final int FLAG_SOFT = 4;
    private static final int FLAG_APPLY_DELTAS = 8;
    private static final int FLAG_REST_SHAPE = 64;
    private static final int FLAG_ORIGIN = 128;

    public int kind;

    public int counter;
    public int tag = 0;

    /**
     * Set to 1024 by the constructor, the same fixed-point unit that the shifts by 10 in this
     * class assume.
     */
    public int scale;
    public boolean boundsDirty = true;
    /**
     * Holds {minX, minY, maxX, maxY}; it is only current after getBounds ran with boundsDirty set,
     * and shiftVertical reads it without refreshing it.
     */
    public int[] bounds = new int[4];

    /**
     * Filled lazily by getCentroid and getAnchor and kept until resetCaches clears them, so they
     * go stale once points move.
     */
    public Vec2 centroidCache;
    public Vec2 anchorCache;
    public Body[] neighbors;

    // Lists used during building
    public Vector pointList = new Vector(); // Vector<Particle>
    public Vector linkList = new Vector(); // Vector<Link>
    private Vector neighborList = new Vector(); // Vector<Body>

    // Final data arrays
    public Particle[] points;
    /**
     * Filled by freezeLists from what was added after build; null when nothing was.
     */
    public Particle[] finalPoints;
    /**
     * Copies of the built positions with mass Integer.MAX_VALUE, present only with
     * FLAG_REST_SHAPE; getRenderPoints and draw prefer them over points.
     */
    public Particle[] restPoints;
    public Link[] finalLinks;
    public Link[] links;
    /**
     * Fixed-capacity queue with one slot per point, created only with FLAG_APPLY_DELTAS;
     * extraCount is the number of filled slots.
     */
    public Link[] extraLinks;
    public int extraCount;

    public int mass;
    /**
     * Absolute polygon area and closed perimeter, set by build only when FLAG_SOFT is set.
     */
    public int area, totalLength;
    public int flags, state;
    /**
     * Mean of the built positions, set only with FLAG_ORIGIN.
     */
    public Vec2 origin;

    public Object userData;

    /**
     * Turns the booleans into flag bits that build reads later: collision makes build compute area
     * and perimeter, and breaks makes room for queued extra links. Mass starts at 1 and scale at
     * 1024.
     */
    public Body(int kind, boolean collision, boolean breaks, boolean withOrigin, boolean withRestShape) {
        this.kind = kind;
        flags = 0;
        if (collision) {
            flags |= FLAG_SOFT;
        }
        if (breaks) {
            flags |= FLAG_APPLY_DELTAS;
        }
        if (withRestShape) {
            flags |= FLAG_REST_SHAPE;
        }
        if (withOrigin) {
            flags |= FLAG_ORIGIN;
        }
        scale = 1024;
        mass = 1;
    }

    // Recomputes the bounding box {minX, minY, maxX, maxY} when marked dirty
    public final int[] getBounds() {
        // Only a dirty box is rebuilt, so stale values come back until someone sets boundsDirty.
        // Seeding the mins with MAX_VALUE and the maxes with MIN_VALUE lets the first point set
        // all four sides; an empty points array leaves them that way.
        if (boundsDirty) {
            bounds[0] = bounds[1] = Integer.MAX_VALUE;
            bounds[2] = bounds[3] = Integer.MIN_VALUE;
            int size = points.length;
            for (int i = 0; i < size; i++) {
                Vec2 pos = points[i].pos;
                if (pos.x < bounds[0]) {
                    bounds[0] = pos.x;
                }
                if (pos.x > bounds[2]) {
                    bounds[2] = pos.x;
                }
                if (pos.y < bounds[1]) {
                    bounds[1] = pos.y;
                }
                if (pos.y > bounds[3]) {
                    bounds[3] = pos.y;
                }
            }
            boundsDirty = false;
        }
        return bounds;
    }

    /**
     * Appends one new Particle per position, all with the same mass; list order matters because
     * addRingLinks and the polygon methods treat it as the outline order.
     */
    public final void addPoints(Vec2[] positions, int pointMass) {
        for (int i = 0; i < positions.length; i++) {
            pointList.addElement(new Particle(positions[i], pointMass));
        }
    }

    public final void addLink(Link link) {
        linkList.addElement(link);
    }

    /**
     * Needs build to have run with FLAG_APPLY_DELTAS, since only then does extraLinks exist; when
     * all slots are used it returns false instead of growing.
     */
    public final boolean tryAddExtraLink(Link link) {
        if (extraCount == extraLinks.length) {
            return false;
        }
        extraLinks[extraCount++] = link;
        return true;
    }

    public final void addPoint(Particle point) {
        pointList.addElement(point);
    }

    /**
     * Null and bodies already listed are ignored, since Vector.contains compares with equals; must
     * run before freezeLists, which nulls the list.
     */
    public final void addNeighbor(Body body) {
        if (body == null) {
             return;
        }
        if (neighborList.contains(body)) {  // There already
            return;
        }
        neighborList.addElement(body);
    }

    // Links the collected points pairwise and then across neighbouring pairs into a closed ring
    public final void addRingLinks(int normalDamping, int crossDamping, int normalStrength, int crossStrength) {
        // Example with five points: pair links 0-1 and 2-3, cross links 1-2 and 3-4, then the odd
        // closing link 4-0. With four points the second cross link wraps to 3-0 instead, so no
        // closing link is added.
        int size = pointList.size();
        final int pairs = size >> 1;
        // Links within each pair
        for (int i = 0; i < pairs; ++i) {
            // Pair links pass 1024 in the slot where the cross links pass crossDamping.
            addLink(new Link(
                (Particle) pointList.elementAt(i * 2),
                (Particle) pointList.elementAt((i * 2) + 1),
                1024,
                normalStrength,
                -1));
        }
        // Cross links
        for (int i = 0; i < pairs; ++i) {
            // Wrap around to the first point
            int index1 = (i * 2) + 2;
            // For an even count the last cross link would index one past the end, so it wraps to
            // point 0 to close the ring.
            if (index1 >= size) {
                index1 = 0;
            }
            addLink(new Link(
                (Particle) pointList.elementAt((i * 2) + 1),
                (Particle) pointList.elementAt(index1),
                crossDamping,
                crossStrength,
                -1));
        }
        // Closes the ring for an odd point count
        if ((size % 2) != 0) {
            addLink(new Link(
                (Particle) pointList.elementAt(size - 1),
                (Particle) pointList.elementAt(0),
                1024,
                normalStrength,
                -1));
        }
    }

    // Flushes building lists into arrays
    public final void build() {
        // Takes everything gathered so far; the Vectors are emptied but kept, so later additions
        // end up in freezeLists.
        points = new Particle[pointList.size()];
        for (int i = 0; i < points.length; ++i) {
            points[i] = (Particle) pointList.elementAt(i);
        }
        pointList.removeAllElements();

        links = new Link[linkList.size()];
        for (int i = 0; i < links.length; ++i) {
            links[i] = (Link) linkList.elementAt(i);
        }
        linkList.removeAllElements();

        // The area is made positive because the sign from computeArea follows the winding
        // direction.
        if ((flags & FLAG_SOFT) != 0) {
            area = computeArea();
            if (area < 0) {
                area = -area;
            }
            // Compute total length
            int totalLength = 0;
            int size = points.length;
            // Starting index0 at the last point includes the closing edge from the last point to
            // the first.
            int index0 = size - 1;
            for (int index1 = 0; index1 < size; index1++) {
                 // Length between this point and the previous point
                 totalLength += points[index1].pos.minus(points[index0].pos).length();
                 index0 = index1;
            }
            this.totalLength = totalLength;
        }
        if ((flags & FLAG_APPLY_DELTAS) != 0) {
            extraLinks = new Link[points.length];
            extraCount = 0;
        }
        if ((flags & FLAG_REST_SHAPE) != 0) {
            restPoints = new Particle[points.length];
            for (int i = 0; i < restPoints.length; ++i) {
                // Copies carry mass Integer.MAX_VALUE, the mass that translate leaves untouched.
                restPoints[i] = new Particle(new Vec2(points[i].pos), Integer.MAX_VALUE);
            }
        }
        if ((flags & FLAG_ORIGIN) != 0) {
            // Origin is the plain mean: sum of all positions, then divided by the point count.
            origin = new Vec2();
            for (int i = 0; i < points.length; i++) {
                origin.add(points[i].pos);
            }
            origin.divide(points.length);
        }
    }

    /**
     * Must follow build: it collects only items added since build emptied the Vectors, and it
     * nulls all three Vectors, so a later addPoint, addLink or addNeighbor throws
     * NullPointerException. Empty lists give null arrays rather than empty ones.
     */
    public final void freezeLists() {
        final int linkCount = linkList.size();
        if (linkCount == 0) {
            finalLinks = null;
        } else {
            finalLinks = new Link[linkCount];
            for (int i = 0; i < linkCount; ++i) {
                finalLinks[i] = (Link) linkList.elementAt(i);
            }
            linkList.removeAllElements();
        }
        linkList = null;
        
        final int pointCount = pointList.size();
        if (pointCount == 0) {
            finalPoints = null;
        } else {
            finalPoints = new Particle[pointCount];
            for (int i = 0; i < pointCount; ++i) {
                finalPoints[i] = (Particle) pointList.elementAt(i);
            }
            pointList.removeAllElements();
        }
        pointList = null;
        
        int neighborCount = neighborList.size();

        if (neighborCount == 0){
            neighbors = null;
        }else{
            neighbors = new Body[neighborCount];
            for (int i = 0; i < neighborCount; ++i) {
                neighbors[i] = (Body) neighborList.elementAt(i);
            }
            neighborList.removeAllElements();
        }
        neighborList = null;
    }

    public final Particle[] getRenderPoints() {
        if (restPoints != null) {
            return restPoints;
        }
        return points;
    }

    public final boolean hasExtraLinks() {
        if (extraCount != 0) {
            return true;
        }
        return false;
    }

    /**
     * Applies each queued link once in insertion order, then clears the slots so tryAddExtraLink
     * refills them from index 0.
     */
    public final void applyExtraLinks() {
        for (int i = 0; i < extraCount; ++i) {
            extraLinks[i].apply();
            extraLinks[i] = null;
        }
        extraCount = 0;
    }

    // Signed polygon area (shoelace formula) in fixed point
    public final int computeArea() {
        // Sums x times (next y minus previous y) around the closed outline, which equals twice the
        // signed area; each product is shifted by 10 to stay in fixed point and the final >>1
        // halves it. Example: (0,0),(1024,0),(1024,1024),(0,1024) gives 1024+1024 = 2048, so it
        // returns 1024.
        int twiceArea = 0;
        // Seeding previous and current with the last two points makes the first pass cover the
        // wrap-around; fewer than two points makes index0 negative.
        int index0 = points.length - 2;
        int index1 = points.length - 1;
        
        for (int index2 = 0; index2 < points.length; ++index2) {
            twiceArea += ((long) points[index1].pos.x * (points[index2].pos.y -
                points[index0].pos.y)) >> 10;
            index0 = index1;
            index1 = index2;
        }
        return twiceArea >> 1;
    }

    /**
     * Adds delta to each point's offset rather than its position, and skips points whose mass is
     * Integer.MAX_VALUE.
     */
    public final void translate(Vec2 delta) {
        for (Particle point : points) {
            if (point.mass == Integer.MAX_VALUE) {
                continue;
            }
            point.offset.x += delta.x;
            point.offset.y += delta.y;
        }
    }

    /**
     * Unlike translate, it moves every point through Particle.move, including those with maximum
     * mass.
     */
    public final void offsetAll(Vec2 delta) {
        for (Particle point : points) {
            point.move(delta);
        }
    }

    /**
     * Even-odd ray test: each edge that straddles the point's y and meets the ray at or right of
     * the point flips result, so an odd number of crossings means inside.
     */
    public final boolean containsPoint(Vec2 point) {
        boolean result = false;
        int index0 = points.length - 1;
        for (int index1 = 0; index1 < points.length; ++index1) {
            final Vec2 p0 = points[index0].pos;
            final Vec2 p1 = points[index1].pos;
            if ((p0.y <= point.y) && (p1.y > point.y) || ((p0.y > point.y) && (p1.y <= point.y))) {
                // crossingX is where the edge meets the ray and pointX is the point, both from p0
                // and times the edge height, so comparing them avoids dividing by it. Horizontal
                // edges never reach this point, because they fail the straddle test.
                final int crossingX = (int) ((((long) (p1.x - p0.x)) * (point.y - p0.y)) >> 10);
                final int pointX = (int) ((((long) (p1.y - p0.y)) * (point.x - p0.x)) >> 10);
                // After the straddle test the edge height is never zero, and its sign decides
                // whether the scaled inequality flips; both branches test whether the crossing x
                // is at or beyond the point's x.
                if( (p1.y >= p0.y && crossingX >= pointX)
                    || (p1.y < p0.y && crossingX <= pointX)) {
                    result = !result;
                }
            }
            index0 = index1;
        }
        return result;
    }

    public final void resetCaches() {
        centroidCache = null;
        anchorCache = null;
    }

    // Caps how far each point may move in one step
    public final void limitSpeed() {
        // Velocity is kept as pos minus prev. 67108864 is 8192 squared, so only steps longer than
        // 8192 change; prev is then reset to pos minus the normalized direction times 8 (the <<13
        // >>10), and pos stays put.
        final int size = points.length;
        final Vec2 delta = new Vec2();
        for (int i = 0; i < size; i++) {
            final Particle p = points[i];
            delta.x = p.pos.x - p.prev.x;
            delta.y = p.pos.y - p.prev.y;
            if(((long) delta.x * delta.x) + ((long) delta.y * delta.y) > 67108864L) {
                delta.normalize();
                p.prev.x = p.pos.x - ((delta.x << 13) >> 10);
                p.prev.y = p.pos.y - ((delta.y << 13) >> 10);
            }
        }
    }

    /**
     * Averages only points with bit 0x10 clear; at least one such point is needed, since a zero
     * count makes the int division throw ArithmeticException.
     */
    public final Vec2 getCentroid() {
        if (centroidCache == null) {
            centroidCache = new Vec2();
            int size = points.length;
            int count = 0;
            for (int i = 0; i < size; i++) {
                Particle p = points[i];
                if ((p.flags & 0x10) == 0) {
                    centroidCache.x += p.pos.x;
                    centroidCache.y += p.pos.y;
                    count++;
                }
            }
            centroidCache.x /= count;
            centroidCache.y /= count;
        }
        return centroidCache;
    }

    /**
     * Uses points with flag bit 2 when state bit 2 is set, otherwise points with bit 1 or 4, and
     * returns their mean relative to the centroid. If every point matches it returns (0, 1024),
     * and if none match it stays (0, 0). Example: matches at (0,0) and (2048,0) with centroid
     * (1024,1024) give (1024,0) minus the centroid, which is (0,-1024).
     */
    public final Vec2 getAnchor() {
        if (anchorCache == null) {
            anchorCache = new Vec2();
            int count = 0;
            if ((state & 2) != 0) {
                for (int i = 0; i < points.length; ++i) {
                    if ((points[i].flags & 2) != 0) {
                        ++count;
                        anchorCache.add(points[i].pos);
                    }
                }
            } else {
                for (int i = 0; i < points.length; i++) {
                    if ((points[i].flags & 5) != 0) {
                        ++count;
                        anchorCache.add(points[i].pos);
                    }
                }
            }
            if (count == points.length) {
                anchorCache.x = 0;
                anchorCache.y = 1024;
            } else if (count != 0) {
                anchorCache.divide(count);
                anchorCache.subtract(getCentroid());
            }
        }
        return anchorCache;
    }

    public final Vec2 getDisplacement() {
        // Mean per-point step pos minus prev, which is the body's average velocity under the
        // position-history scheme.
        Vec2 result = new Vec2();
        for (Particle point : points) {
            result.x += point.pos.x - point.prev.x;
            result.y += point.pos.y - point.prev.y;
        }
        result.divide(points.length);
        return result;
    }

    public final void shiftVertical(int threshold, int factor, int shift, boolean allPoints) {
        // Reads the cached bounds directly, so they must be current, and a zero height makes the
        // division throw. Example: minY 0, maxY 10240, threshold 5120 give 512/1024; with factor
        // 100, an average y step of 2048 and shift 2, the move is (-100*512>>9) - (2048>>2) = -100
        // - 512 = -612.
        int scale = (int) (((long) (bounds[3] - threshold) << 10) / (bounds[3] - bounds[1]));
        // A threshold above minY would give more than 1024, so the fraction is capped at the full
        // height.
        if (scale > 1024) {
            scale = 1024;
        }
        // When the threshold is at or below maxY in value terms, meaning threshold >= maxY, the
        // fraction is zero or negative and nothing moves.
        if (scale > 0) {
            scale = (int) (((long) -factor * scale) >> 9) - (getDisplacement().y >> shift);
            final Vec2 delta = new Vec2(0, scale);
            if (allPoints) {
                offsetAll(delta);
            } else {
                // Apply only to points at or past the threshold
                for (int i = 0; i < points.length; ++i) {
                    if (points[i].pos.y >= threshold) {
                        points[i].move(delta);
                    }
                }
            }
        }
    }

    public final void draw(Graphics g, Vec2 cameraOrigin, int color) {
        Particle[] points = getRenderPoints();
        int size = points.length;
        g.setColor(color);

        // Seeding prev with the last point makes the first segment close the loop; each coordinate
        // plus the camera origin is shifted by 10 to get pixels. Needs at least one point.
        int prevX = (points[size - 1].pos.x + cameraOrigin.x) >> 10;
        int prevY = (points[size - 1].pos.y + cameraOrigin.y) >> 10;
        for (int i = 0; i < size; i++) {
            Vec2 pos = points[i].pos;
            int x = (pos.x + cameraOrigin.x) >> 10;
            int y = (pos.y + cameraOrigin.y) >> 10;
            g.drawLine(x, y, prevX, prevY);
            prevX = x;
            prevY = y;
        }
    }
}
