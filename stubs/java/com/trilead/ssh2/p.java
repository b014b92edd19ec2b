// Stand-in for the SSH library's keyboard-interactive callback under its shrunk name.
package com.trilead.ssh2;

public interface p {
	String[] a(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo);
}
