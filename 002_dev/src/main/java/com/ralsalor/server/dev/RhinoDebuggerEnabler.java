/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package com.ralsalor.server.dev;

public class RhinoDebuggerEnabler {
}
