// Part of the stand-in for com.japisoft.formula (JFormula): the parser and evaluator behind Formula.
package com.japisoft.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Turns the text of a {@link Formula} into a tree of statements that can be evaluated many
 * times. Syntax errors throw {@link FunctionResolverException} with "syntax error" in the message.
 */
class FormulaParser {

	// token kinds
	private static final int NUMBER = 1;
	private static final int STRING = 2;
	private static final int IDENT = 3;
	private static final int OP = 4;
	private static final int END_STATEMENT = 5;
	private static final int EOF = 6;

	private static final class Token {
		final int kind;
		final String text;
		final int pos;

		Token(int kind, String text, int pos) {
			this.kind = kind;
			this.text = text;
			this.pos = pos;
		}

		boolean is(String op) {
			return kind == OP && text.equals(op);
		}

		boolean isWord(String word) {
			return kind == IDENT && text.equalsIgnoreCase(word);
		}
	}

	private final String text;
	private final List<Token> tokens = new ArrayList<Token>();
	private int index = 0;

	FormulaParser(String text) {
		this.text = text;
	}

	private FunctionResolverException syntaxError(String what, int pos) {
		return new FunctionResolverException("syntax error: " + what + " at " + pos + " in " + text);
	}

	// ---------------------------------------------------------------- tokens

	private void tokenize() {
		int depth = 0;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r' || c == ';') {
				if (depth == 0) {
					tokens.add(new Token(END_STATEMENT, ";", i));
				}
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
				int start = i;
				while (i < n && Character.isDigit(text.charAt(i))) {
					i++;
				}
				if (i < n && text.charAt(i) == '.') {
					i++;
					while (i < n && Character.isDigit(text.charAt(i))) {
						i++;
					}
				}
				if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
						j++;
					}
					if (j < n && Character.isDigit(text.charAt(j))) {
						i = j;
						while (i < n && Character.isDigit(text.charAt(i))) {
							i++;
						}
					}
				}
				tokens.add(new Token(NUMBER, text.substring(start, i), start));
			} else if (c == '"' || c == '\'') {
				int start = i;
				StringBuilder sb = new StringBuilder();
				i++;
				boolean closed = false;
				while (i < n) {
					char d = text.charAt(i);
					if (d == '\\' && i + 1 < n && (text.charAt(i + 1) == c || text.charAt(i + 1) == '\\')) {
						sb.append(text.charAt(i + 1));
						i += 2;
					} else if (d == c) {
						i++;
						closed = true;
						break;
					} else {
						sb.append(d);
						i++;
					}
				}
				if (!closed) {
					throw syntaxError("unclosed string", start);
				}
				tokens.add(new Token(STRING, sb.toString(), start));
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int start = i;
				while (i < n) {
					char d = text.charAt(i);
					if (Character.isLetterOrDigit(d) || d == '_' || d == '$' || d == '.') {
						i++;
					} else if (d == '#') {
						// a reference such as filter#3, filter#-3, filter#name or filter#"a name"
						i++;
						if (i < n && text.charAt(i) == '"') {
							int end = text.indexOf('"', i + 1);
							if (end < 0) {
								throw syntaxError("unclosed reference", i);
							}
							i = end + 1;
						} else if (i + 1 < n && text.charAt(i) == '-' && Character.isDigit(text.charAt(i + 1))) {
							i++;
						}
					} else {
						break;
					}
				}
				tokens.add(new Token(IDENT, text.substring(start, i), start));
			} else {
				String two = i + 1 < n ? text.substring(i, i + 2) : "";
				if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")
						|| two.equals("&&") || two.equals("||") || two.equals(":=")) {
					tokens.add(new Token(OP, two, i));
					i += 2;
				} else if ("+-*/%^=<>!&|(),[]".indexOf(c) >= 0) {
					if (c == '(' || c == '[') {
						depth++;
					} else if ((c == ')' || c == ']') && depth > 0) {
						depth--;
					}
					tokens.add(new Token(OP, String.valueOf(c), i));
					i++;
				} else {
					throw syntaxError("unexpected character '" + c + "'", i);
				}
			}
		}
		tokens.add(new Token(EOF, "", n));
	}

	private Token peek() {
		return tokens.get(index);
	}

	private Token peek(int ahead) {
		int i = Math.min(index + ahead, tokens.size() - 1);
		return tokens.get(i);
	}

	private Token next() {
		Token t = tokens.get(index);
		if (t.kind != EOF) {
			index++;
		}
		return t;
	}

	private void expect(String op) {
		Token t = next();
		if (!t.is(op)) {
			throw syntaxError("'" + op + "' expected", t.pos);
		}
	}

	private void skipStatementEnds() {
		while (peek().kind == END_STATEMENT) {
			index++;
		}
	}

	private static boolean isKeyword(Token t) {
		return t.isWord("if") || t.isWord("then") || t.isWord("else") || t.isWord("and") || t.isWord("or")
				|| t.isWord("not") || t.isWord("true") || t.isWord("false");
	}

	// ---------------------------------------------------------------- statements

	Program parse() {
		tokenize();
		List<Node> statements = new ArrayList<Node>();
		skipStatementEnds();
		while (peek().kind != EOF) {
			statements.add(parseStatement());
			Token t = peek();
			if (t.kind == END_STATEMENT) {
				skipStatementEnds();
			} else if (t.kind != EOF) {
				throw syntaxError("unexpected '" + t.text + "'", t.pos);
			}
		}
		return new Program(statements);
	}

	private Node parseStatement() {
		Token t = peek();
		if (t.isWord("if") && !isIfFunction()) {
			next();
			Node condition = parseExpression();
			if (peek().isWord("then")) {
				next();
			}
			skipStatementEnds();
			Node then = parseStatement();
			Node otherwise = null;
			int mark = index;
			skipStatementEnds();
			if (peek().isWord("else")) {
				next();
				skipStatementEnds();
				otherwise = parseStatement();
			} else {
				index = mark;
			}
			return new If(condition, then, otherwise);
		}
		if (t.kind == IDENT && !isKeyword(t) && (peek(1).is("=") || peek(1).is(":="))) {
			next();
			next();
			return new Assign(t.text, parseExpression());
		}
		return parseExpression();
	}

	/**
	 * "if(" followed by two or three arguments separated by commas is the function form.
	 */
	private boolean isIfFunction() {
		if (!peek(1).is("(")) {
			return false;
		}
		int depth = 0;
		for (int i = index + 1; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.is("(") || t.is("[")) {
				depth++;
			} else if (t.is(")") || t.is("]")) {
				depth--;
				if (depth == 0) {
					return false;
				}
			} else if (t.is(",") && depth == 1) {
				return true;
			} else if (t.kind == EOF) {
				return false;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- expressions

	private Node parseExpression() {
		return parseOr();
	}

	private Node parseOr() {
		Node left = parseAnd();
		while (peek().isWord("or") || peek().is("||") || peek().is("|")) {
			next();
			left = new Logical(false, left, parseAnd());
		}
		return left;
	}

	private Node parseAnd() {
		Node left = parseNot();
		while (peek().isWord("and") || peek().is("&&") || peek().is("&")) {
			next();
			left = new Logical(true, left, parseNot());
		}
		return left;
	}

	private Node parseNot() {
		if (peek().isWord("not") || peek().is("!")) {
			next();
			return new Not(parseNot());
		}
		return parseComparison();
	}

	private Node parseComparison() {
		Node left = parseAdditive();
		while (true) {
			Token t = peek();
			if (t.kind == OP && (t.text.equals("=") || t.text.equals("==") || t.text.equals("!=") || t.text.equals("<>")
					|| t.text.equals("<") || t.text.equals(">") || t.text.equals("<=") || t.text.equals(">="))) {
				next();
				left = new Binary(t.text, left, parseAdditive());
			} else {
				return left;
			}
		}
	}

	private Node parseAdditive() {
		Node left = parseMultiplicative();
		while (peek().is("+") || peek().is("-")) {
			String op = next().text;
			left = new Binary(op, left, parseMultiplicative());
		}
		return left;
	}

	private Node parseMultiplicative() {
		Node left = parseUnary();
		while (peek().is("*") || peek().is("/") || peek().is("%")) {
			String op = next().text;
			left = new Binary(op, left, parseUnary());
		}
		return left;
	}

	private Node parseUnary() {
		if (peek().is("-")) {
			next();
			return new Negate(parseUnary());
		}
		if (peek().is("+")) {
			next();
			return parseUnary();
		}
		return parsePower();
	}

	private Node parsePower() {
		Node base = parsePrimary();
		if (peek().is("^")) {
			next();
			return new Binary("^", base, parseUnary());
		}
		return base;
	}

	private Node parsePrimary() {
		Token t = next();
		switch (t.kind) {
		case NUMBER:
			return new Constant(new Variant(Double.parseDouble(t.text)));
		case STRING:
			return new Constant(new Variant(t.text));
		case IDENT:
			if (t.isWord("true")) {
				return new Constant(new Variant(true));
			}
			if (t.isWord("false")) {
				return new Constant(new Variant(false));
			}
			if (peek().is("(")) {
				next();
				List<Node> args = parseArguments(")");
				if (t.isWord("if")) {
					if (args.size() < 2 || args.size() > 3) {
						throw syntaxError("if(condition, value[, value]) expected", t.pos);
					}
					return new If(args.get(0), args.get(1), args.size() > 2 ? args.get(2) : null);
				}
				return new Call(t.text, args);
			}
			if (isKeyword(t)) {
				throw syntaxError("unexpected '" + t.text + "'", t.pos);
			}
			return new Symbol(t.text);
		case OP:
			if (t.text.equals("(")) {
				Node inner = parseExpression();
				expect(")");
				return inner;
			}
			if (t.text.equals("[")) {
				return new ListNode(parseArguments("]"));
			}
			throw syntaxError("unexpected '" + t.text + "'", t.pos);
		default:
			throw syntaxError("unexpected end", t.pos);
		}
	}

	private List<Node> parseArguments(String close) {
		List<Node> args = new ArrayList<Node>();
		if (peek().is(close)) {
			next();
			return args;
		}
		while (true) {
			args.add(parseExpression());
			Token t = next();
			if (t.is(close)) {
				return args;
			}
			if (!t.is(",")) {
				throw syntaxError("',' or '" + close + "' expected", t.pos);
			}
		}
	}

	// ---------------------------------------------------------------- tree

	abstract static class Node {
		abstract Variant eval(Formula formula);

		void collectSymbols(List<String> list) {
		}
	}

	static final class Program extends Node {
		private final List<Node> statements;

		Program(List<Node> statements) {
			this.statements = statements;
		}

		@Override
		Variant eval(Formula formula) {
			return evaluate(formula);
		}

		Variant evaluate(Formula formula) {
			Variant result = Variant.EMPTY;
			for (int i = 0; i < statements.size(); i++) {
				result = statements.get(i).eval(formula);
			}
			return result;
		}

		@Override
		void collectSymbols(List<String> list) {
			for (int i = 0; i < statements.size(); i++) {
				statements.get(i).collectSymbols(list);
			}
		}
	}

	static final class Constant extends Node {
		private final Variant value;

		Constant(Variant value) {
			this.value = value;
		}

		@Override
		Variant eval(Formula formula) {
			return value;
		}
	}

	static final class Symbol extends Node {
		private final String name;

		Symbol(String name) {
			this.name = name;
		}

		@Override
		Variant eval(Formula formula) {
			return formula.getValueForSymbol(name);
		}

		@Override
		void collectSymbols(List<String> list) {
			list.add(name);
		}
	}

	static final class Assign extends Node {
		private final String name;
		private final Node value;

		Assign(String name, Node value) {
			this.name = name;
			this.value = value;
		}

		@Override
		Variant eval(Formula formula) {
			Variant v = value.eval(formula);
			formula.setSymbolValue(name, v);
			return v;
		}

		@Override
		void collectSymbols(List<String> list) {
			list.add(name);
			value.collectSymbols(list);
		}
	}

	static final class If extends Node {
		private final Node condition;
		private final Node then;
		private final Node otherwise;

		If(Node condition, Node then, Node otherwise) {
			this.condition = condition;
			this.then = then;
			this.otherwise = otherwise;
		}

		@Override
		Variant eval(Formula formula) {
			if (condition.eval(formula).getBooleanValue()) {
				return then.eval(formula);
			}
			return otherwise == null ? Variant.EMPTY : otherwise.eval(formula);
		}

		@Override
		void collectSymbols(List<String> list) {
			condition.collectSymbols(list);
			then.collectSymbols(list);
			if (otherwise != null) {
				otherwise.collectSymbols(list);
			}
		}
	}

	static final class Call extends Node {
		private final String name;
		private final List<Node> args;

		Call(String name, List<Node> args) {
			this.name = name;
			this.args = args;
		}

		@Override
		Variant eval(Formula formula) {
			List<Variant> values = new ArrayList<Variant>(args.size());
			for (int i = 0; i < args.size(); i++) {
				values.add(args.get(i).eval(formula));
			}
			return formula.callFunction(name, new ListOfArgument(values));
		}

		@Override
		void collectSymbols(List<String> list) {
			for (int i = 0; i < args.size(); i++) {
				args.get(i).collectSymbols(list);
			}
		}
	}

	static final class ListNode extends Node {
		private final List<Node> items;

		ListNode(List<Node> items) {
			this.items = items;
		}

		@Override
		Variant eval(Formula formula) {
			Vector<Variant> list = new Vector<Variant>(items.size());
			for (int i = 0; i < items.size(); i++) {
				list.add(items.get(i).eval(formula));
			}
			return new Variant(list);
		}

		@Override
		void collectSymbols(List<String> list) {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).collectSymbols(list);
			}
		}
	}

	static final class Not extends Node {
		private final Node operand;

		Not(Node operand) {
			this.operand = operand;
		}

		@Override
		Variant eval(Formula formula) {
			return new Variant(!operand.eval(formula).getBooleanValue());
		}

		@Override
		void collectSymbols(List<String> list) {
			operand.collectSymbols(list);
		}
	}

	static final class Negate extends Node {
		private final Node operand;

		Negate(Node operand) {
			this.operand = operand;
		}

		@Override
		Variant eval(Formula formula) {
			return new Variant(-operand.eval(formula).getDoubleValue());
		}

		@Override
		void collectSymbols(List<String> list) {
			operand.collectSymbols(list);
		}
	}

	static final class Logical extends Node {
		private final boolean and;
		private final Node left;
		private final Node right;

		Logical(boolean and, Node left, Node right) {
			this.and = and;
			this.left = left;
			this.right = right;
		}

		@Override
		Variant eval(Formula formula) {
			boolean l = left.eval(formula).getBooleanValue();
			if (and ? !l : l) {
				return new Variant(l);
			}
			return new Variant(right.eval(formula).getBooleanValue());
		}

		@Override
		void collectSymbols(List<String> list) {
			left.collectSymbols(list);
			right.collectSymbols(list);
		}
	}

	static final class Binary extends Node {
		private final String op;
		private final Node left;
		private final Node right;

		Binary(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		Variant eval(Formula formula) {
			Variant l = left.eval(formula);
			Variant r = right.eval(formula);
			switch (op.charAt(0)) {
			case '+':
				if (l.isDouble() && r.isDouble()) {
					return new Variant(l.getDoubleValue() + r.getDoubleValue());
				}
				if (l.isString() || r.isString() || l.isEmpty() || r.isEmpty()) {
					return new Variant(l.toString() + r.toString());
				}
				return new Variant(l.getDoubleValue() + r.getDoubleValue());
			case '-':
				return new Variant(l.getDoubleValue() - r.getDoubleValue());
			case '*':
				return new Variant(l.getDoubleValue() * r.getDoubleValue());
			case '/':
				return new Variant(l.getDoubleValue() / r.getDoubleValue());
			case '%':
				return new Variant(l.getDoubleValue() % r.getDoubleValue());
			case '^':
				return new Variant(Math.pow(l.getDoubleValue(), r.getDoubleValue()));
			default:
				return new Variant(compare(op, l, r));
			}
		}

		private static Double number(Variant v) {
			if (v.isDouble()) {
				return Double.valueOf(v.getDoubleValue());
			}
			if (v.isString()) {
				try {
					return Double.valueOf(Double.parseDouble(v.getStringValue().trim()));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Numbers compare as numbers (a string that reads as a number counts as one when the other
		 * side is a number), booleans as booleans, anything else by its text; "=" and "!=" on
		 * lists and maps compare the objects.
		 */
		private static boolean compare(String op, Variant l, Variant r) {
			int c;
			if (l.isDouble() || r.isDouble()) {
				Double a = number(l);
				Double b = number(r);
				if (a != null && b != null) {
					c = Double.compare(a.doubleValue(), b.doubleValue());
				} else {
					c = l.toString().compareTo(r.toString());
				}
			} else if (l.isBoolean() && r.isBoolean()) {
				c = Boolean.compare(l.getBooleanValue(), r.getBooleanValue());
			} else if ((op.equals("=") || op.equals("==") || op.equals("!=") || op.equals("<>"))
					&& !(l.isString() && r.isString())) {
				c = l.equals(r) ? 0 : 1;
			} else {
				c = l.toString().compareTo(r.toString());
			}
			if (op.equals("=") || op.equals("==")) {
				return c == 0;
			}
			if (op.equals("!=") || op.equals("<>")) {
				return c != 0;
			}
			if (op.equals("<")) {
				return c < 0;
			}
			if (op.equals(">")) {
				return c > 0;
			}
			if (op.equals("<=")) {
				return c <= 0;
			}
			return c >= 0;
		}

		@Override
		void collectSymbols(List<String> list) {
			left.collectSymbols(list);
			right.collectSymbols(list);
		}
	}
}
