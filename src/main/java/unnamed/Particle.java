package unnamed;

/**
 * A point of a Body. pos is the given object, not a copy; prev is where it was one step before,
 * so pos minus prev is its velocity.
 */
public final class Particle {

    public Vec2 pos;
    public Vec2 prev;
    public Vec2 offset = new Vec2();
    public int mass;
    public int flags;

    public Particle(Vec2 pos, int mass) {
        this.pos = pos;
        this.prev = new Vec2(pos);
        this.mass = mass;
    }

    public final void move(Vec2 delta) {
        pos.add(delta);
    }
}
