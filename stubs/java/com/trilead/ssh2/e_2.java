// Stand-in for the SSH library's connection monitor under its shrunk name.
package com.trilead.ssh2;

public interface e_2 {
	void a(Throwable reason);
}
