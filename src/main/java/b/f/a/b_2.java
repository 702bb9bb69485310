package b.f.a;

/**
 * A database that an open helper (c_2) hands out.
 */
public interface b_2 {
}
