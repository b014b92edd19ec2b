package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.List;

/** The fewest routes that cover the addresses whose most specific entry is an include */
class RouteList {

	private final List<Route> entries = new ArrayList<Route>();

	void add(CidrAddress address, boolean include) {
		entries.add(new Route(address, include));
	}

	List<Route> getRoutes() {
		List<Route> routes = new ArrayList<Route>();
		// cover starts with the whole space excluded, so an empty list gives no routes.
		Route all = new Route(0, 0, true);

		if (cover(all, false, routes))
			routes.add(all);

		return routes;
	}

	// Adds the routes of the block's included part; true, adding none, when all of it is included
	private boolean cover(Route block, boolean include, List<Route> routes) {
		boolean split = false;

		for (Route entry : entries) {
			if (block.contains(entry)) {
				if (entry.prefixLength == block.prefixLength)
					include = entry.include; // on equal prefixes the later entry wins
				else
					split = true;
			}
		}

		if (!split)
			return include;

		int length = block.prefixLength + 1;
		List<Route> parts = new ArrayList<Route>();
		int full = 0;

		// Example: with 0/0 included and 10/8 excluded, only the halves on the path to 10/8 split.
		// Their included siblings become 128/1, 64/2 and so on, down to 8/7 and 11/8.
		for (Route half : new Route[] { new Route(block.network, length, true),
				new Route(block.network | 1L << (32 - length), length, true) }) {
			if (cover(half, include, parts)) {
				parts.add(half);
				full++;
			}
		}

		// The parts are dropped, and the caller adds this block whole.
		if (full == 2)
			return true;

		routes.addAll(parts);
		return false;
	}
}
