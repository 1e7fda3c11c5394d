/*
 * An empty class with no members; ItemInfo keeps a field of this type.
 */
package quarivia;

public class EmptyStub {
}
