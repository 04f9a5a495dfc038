package unnamed;

/**
 * Spring between two particles. strength and damping are fixed point, 1024 being 1.0.
 */
public final class Link {

    private final Particle a;
    private final Particle b;
    private final int damping;
    private final int strength;
    private final int length;

    /**
     * A negative length takes the distance between a and b now.
     */
    public Link(Particle a, Particle b, int damping, int strength, int length) {
        this.a = a;
        this.b = b;
        this.damping = damping;
        this.strength = strength;
        this.length = length < 0 ? b.pos.minus(a.pos).length() : length;
    }

    // Moves both ends equally and oppositely along the link toward its length. With strength and
    // damping both 1024 one call restores the length.
    public final void apply() {
        final Vec2 delta = b.pos.minus(a.pos);
        final int current = delta.length();
        final long error = ((((long) (current - length) * strength) >> 10) * damping) >> 10;
        final int dx = (int) (delta.x * error / (2L * current));
        final int dy = (int) (delta.y * error / (2L * current));
        a.pos.x += dx;
        a.pos.y += dy;
        b.pos.x -= dx;
        b.pos.y -= dy;
    }
}
