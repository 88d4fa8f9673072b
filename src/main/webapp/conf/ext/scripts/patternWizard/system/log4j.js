/* Log4j: its PatternLayout conversion pattern as a pattern */
function getName() {
	return "log4j";
}

function getInfo() {
	return {
		xplg_system_def: {
			uid: "log4j",
			name: "log4j",
			displayName: "Log4j",
			typetag: "log4j,java",
			logtypes: [
				{ log: { type_uid: "log4j_application", name: "Application log", typetag: "log4j,java", defaultPattern: "%d %-5p [%t] %c - %m%n" } }
			]
		}
	};
}

var log4jDates = { "ISO8601": "yyyy-MM-dd HH:mm:ss,SSS", "ABSOLUTE": "HH:mm:ss,SSS", "DATE": "dd MMM yyyy HH:mm:ss,SSS" };

function log4jDirective(directive, arg) {
	switch (directive) {
		case "d": return "{date:Date," + (arg == null ? log4jDates.ISO8601 : (log4jDates[arg] != null ? log4jDates[arg] : arg)) + "}";
		case "p": return "{string:Level,ftype=severity}";
		case "t": return "{string:Thread,ftype=thread}";
		case "c": case "C": return "{string:Logger,ftype=logger}";
		case "m": return "{text:Message,ftype=message}";
		case "L": return "{number:Line}";
		case "F": return "{string:File}";
		case "M": return "{string:Method}";
		case "r": return "{number:Elapsed}";
		case "x": case "X": return "{string:Context}";
		case "n": return "";
		case "%": return "%";
	}
	return null;
}

function buildPattern(logUid, pattern) {
	if (pattern == null || pattern.length == 0) {
		return pattern;
	}
	return translatePattern(pattern, log4jDirective);
}
