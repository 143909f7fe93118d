/*
 * Declares an empty public class in this package, with no fields, constructors or methods.
 */
package uk.me.jstott.jcoord;

public class Test
{
}
