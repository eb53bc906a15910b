package torvetro;

/**
 * A record genre of api.torvetro.com (getGenrelist).
 */
public final class Genre {
    public int id;
    public String name;
}
