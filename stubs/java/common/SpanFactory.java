package common;

/**
 * Stand-in for AndroidX emoji2's span factory (package-private in the library). It is only handed
 * to app.dispatch.MultiRoleHolder's emoji-processor constructor, which does not keep it.
 */
public final class SpanFactory {
}
