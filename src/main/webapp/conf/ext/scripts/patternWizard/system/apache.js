/* Apache HTTP Server: its LogFormat directives as a pattern */
function getName() {
	return "apache";
}

function getInfo() {
	return {
		xplg_system_def: {
			uid: "apache",
			name: "apache",
			displayName: "Apache HTTP Server",
			typetag: "apache",
			logtypes: [
				{ log: { type_uid: "apache_access", name: "Access log (common)", typetag: "apache,access", defaultPattern: "%h %l %u %t \"%r\" %>s %b" } },
				{ log: { type_uid: "apache_combined", name: "Access log (combined)", typetag: "apache,access", defaultPattern: "%h %l %u %t \"%r\" %>s %b \"%{Referer}i\" \"%{User-agent}i\"" } }
			]
		}
	};
}

function apacheDirective(directive, arg) {
	switch (directive) {
		case "h": case "a": return "{ip:Client IP,ftype=client_ip}";
		case "l": return "{string:Identity}";
		case "u": return "{string:User,ftype=user}";
		case "t": return "[{date:Date," + (arg != null && arg.length > 0 ? arg.replace(/%/g, "") : "dd/MMM/yyyy:HH:mm:ss Z") + "}]";
		case "r": return "{string:Method,ftype=http_method} {string:URL,ftype=url} {string:Protocol}";
		case "s": return "{number:Status,ftype=http_status}";
		case "b": case "B": return "{string:Bytes,ftype=bytes}";
		case "i": return "{string:" + (arg == null ? "Header" : arg) + "}";
		case "D": case "T": return "{number:Time Taken}";
		case "v": case "V": return "{string:Server,ftype=host}";
		case "%": return "%";
	}
	return null;
}

function buildPattern(logUid, pattern) {
	if (pattern == null || pattern.length == 0) {
		return pattern;
	}
	return translatePattern(pattern, apacheDirective);
}
