/*
 * Declares an empty public final class with no fields or methods.
 */
package media.larapita.iptv;

public final class Canal$$ExternalSyntheticApiModelOutline0 {}
