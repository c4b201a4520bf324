package misadex.ira.music.api;

import java.util.LinkedHashMap;

/**
 * One API request: the method name and its parameters in the order they were put.
 */
public class VKApiParams {
	public final String method;
	public final LinkedHashMap<String, String> params = new LinkedHashMap<>();

	public VKApiParams(String method) {
		this.method = method;
	}

	/**
	 * Ints are kept as decimal text. Putting a key again replaces its value but keeps its first
	 * position.
	 */
	public VKApiParams put(String key, int value) {
		params.put(key, String.valueOf(value));
		return this;
	}

	public VKApiParams put(String key, String value) {
		params.put(key, value);
		return this;
	}
}
