/*
 * An id and name pair; the no-argument constructor leaves id at 0 and name null.
 */
package torvetro;

/**
 * A record genre of api.torvetro.com (getGenrelist).
 */
public final class Genre {
    public int id;
    public String name;

    public Genre() {
    }

    /**
     * The arguments come name first, the reverse of the field order.
     */
    public Genre(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
