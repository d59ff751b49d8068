// Stand-in for an outside library class known only by its obfuscated name com.squareup.a.a,
// which no package registry serves; it holds just the static field the app reads.
package com.squareup.a;

public class a
{
	public static a a;
}
