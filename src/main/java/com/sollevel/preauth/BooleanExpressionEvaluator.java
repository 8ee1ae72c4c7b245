/*
 * Evaluates boolean expressions given as token arrays of "true", "false", parentheses and the
 * operators OR, AND and NOT. convert2Postfix reorders infix tokens into postfix with an operator
 * stack, evaluatePostfix folds the postfix tokens on a value stack, and evalInfix chains the two.
 * Both stages log and swallow exceptions, so bad input yields a partial or false result instead of
 * an error.
 */
package com.sollevel.preauth;

import com.sollevel.device.Logger2;

import java.util.ArrayList;
import java.util.Stack;

public class BooleanExpressionEvaluator {
	private static final ArrayList<String> OPERATORS = new ArrayList<String>() {{
		add("OR"); add("AND"); add("NOT");
	}};

	/**
	 * NOT binds tightest, then AND, then OR; any other string ranks 0.
	 */
	private static int precedence(String op1){
        if (op1.equals("OR")) return 1;
        if (op1.equals("AND")) return 2;
        if (op1.equals("NOT")) return 3;
        return 0;
    }

	/**
	 * Using >= pops operators of equal rank as well, so "a AND b AND c" groups from the left.
	 */
	private static boolean hasHigherPrecedence(String op1, String op2){ 
        return precedence(op1) >= precedence(op2);
    }

	private static boolean isBooleanLiteral(String literal) {
		return "true".equals(literal) || "false".equals(literal);
	}
	
	public static String[] convert2Postfix(String[] Infix) {
		final Stack<String> stack = new Stack<String>();
		final ArrayList<String> postfix = new ArrayList<String>();

		try {
			for (final String token : Infix) {
				if (isOperator(token)) {
					// Example: true OR false AND NOT true gives postfix true false true NOT AND
					// OR, because AND and NOT each outrank the operator beneath them and stay
					// stacked until the end.
					while (!stack.isEmpty() && !"(".equals(stack.peek()) && hasHigherPrecedence(stack.peek(), token)) {
						postfix.add(stack.pop());
					}
					stack.push(token);
				} else if ("(".equals(token)) {
					stack.push(token);
				} else if (")".equals(token)) {
					while (!stack.isEmpty() && !"(".equals(stack.peek())) {
						postfix.add(stack.pop());
					}
					if (!stack.isEmpty()) {
						stack.pop();	// pop the '('
					}
				}
				else {
					postfix.add(token);
				}
			}
			// finish postfix the rest of the pending elements
			while (!stack.empty()) {
				postfix.add(stack.pop());
			}
		}
		catch(final Exception ex) {
			Logger2.error("EvalInfixExpression", ex.getMessage());
		}
		return postfix.toArray(new String[postfix.size()]);
	}

	public static Boolean evalInfix(String[] Infix) {
		return evaluatePostfix(convert2Postfix(Infix));
	}

	public static Boolean evaluatePostfix(String[] Postfix) {
		Boolean evalResult = false;
		try {

			Stack<Boolean> stackEval = new Stack<Boolean>();

			for (String token: Postfix) {
				if (isBooleanLiteral(token)) {
					stackEval.push(token.equals("true"));
				}
				else if (isOperator(token)) {
					if (token.equals("AND")) {
						Boolean pop1 = stackEval.pop();
						Boolean pop2 = stackEval.pop();
						stackEval.push(pop1 && pop2);
					}
					else if (token.equals("OR")) {
						Boolean pop1 = stackEval.pop();
						Boolean pop2 = stackEval.pop();
						stackEval.push(pop1 || pop2);
					}
					else if (token.equals("NOT")) {
						Boolean pop1 = stackEval.pop();
						stackEval.push(!pop1);
					}
				}
			}
			// The one value left is the result; an empty stack or an operator short of operands
			// throws EmptyStackException, caught so the method returns false. Tracing the example:
			// NOT true gives false, false AND false gives false, true OR false gives true.
			evalResult = stackEval.pop();
		}
		catch(final Exception ex) {
			Logger2.error("EvalInfixExpression", ex.getMessage());
		}
		return evalResult;
	}

	public static boolean isOperator(String token) {
		return OPERATORS.contains(token);
	}
}
