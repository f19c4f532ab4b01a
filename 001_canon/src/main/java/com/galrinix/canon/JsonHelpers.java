package com.galrinix.canon;

class JsonHelpers {
	/**
	 * Returns a JSON string literal with its quotes, e.g. a"b becomes "a\"b", or null for null.
	 */
	static String formatStringOrNull(String value) {
		if (value == null) {
			return "null";
		}

		StringBuilder json = new StringBuilder("\"");
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				json.append("\\\"");
				break;
			case '\\':
				json.append("\\\\");
				break;
			case '\n':
				json.append("\\n");
				break;
			case '\r':
				json.append("\\r");
				break;
			case '\t':
				json.append("\\t");
				break;
			default:
				if (c < 0x20) {
					json.append(String.format("\\u%04X", (int) c));
				} else {
					json.append(c);
				}
			}
		}
		return json.append('"').toString();
	}
}
