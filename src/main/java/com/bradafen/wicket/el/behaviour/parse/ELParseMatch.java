package com.bradafen.wicket.el.behaviour.parse;

import com.bradafen.wicket.el.ELConfig;
import com.bradafen.wicket.el.behaviour.exception.WELException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.Component;

/**
 * One expression found in the markup: its type character, its split parts, its positions and the
 * token that replaces it. Clones made by setPosition share eval, noOutput and claimed through
 * root.
 */
public class ELParseMatch implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Gives each container class a sequential number, starting at 0, in the order the classes are
	 * first seen. Shared by all instances.
	 */
	private static Map<Class, Integer> CLASS_INDEXES = new HashMap<>();

	private static int currentClassIndex = 0;

	static final String WEL_PREFIX = "wel";

	static final String WEL_START_TAG_ATTRIB = "welSTToken";

	static final String WEL_TOKEN_OPEN = "${#";

	char type;
	private Expression[] expressions;

	private String innerExpression;
	private String fullExpression;

	int start;

	int end;


	/**
	 * MIN_VALUE means start and end were never modified, and getRawStart then falls back to start.
	 */
	int rawStart = Integer.MIN_VALUE;

	int rawEnd;

	/**
	 * MIN_VALUE means there is no parent position. ELParseException treats any negative value as
	 * unset.
	 */
	int parentStart = Integer.MIN_VALUE;

	int parentEnd;

	/**
	 * An original match points to itself. Clones point to the original's root.
	 */
	private ELParseMatch root = this;

	boolean claimed;

	/*
	 * Whether the expression is evaluated. Shared through the root match.
	 */
	boolean eval = true;

	/*
	 * Whether the expression produces no output. Shared through the root match;
	 * expressions of type '#' are always treated as no output.
	 */
	boolean noOutput = false;

	boolean formValue = false;

	boolean escaped;

	boolean htmlTagName;

	boolean inHtmlTag;

	boolean inHtmlAttribValue;

	private String wicketSafeTag;

	private String wicketSafeTagToken;

	private int containerClassIndex;

	private int index = -1;

	int ownerIndex;

	private ELParseMatchList owningList;

	private boolean allowModify = true;

	Component component;

	private boolean expressionSet = false;

	ELParseMatch() {
	}


	/**
	 * Form values and '%' expressions are not markup-escaped.
	 */
	public boolean isMarkupEscape(){
		return !formValue && type != '%';
	}

	public char getType(){
		return type;
	}

	public String getFullExpression(){
		return fullExpression;
	}

	public Expression[] getExpressions(){
		return expressions;
	}

	public Expression getFirstExpression(){
		return expressions[0];
	}

	/**
	 * type must be set first, because '%' expressions are split as '$'.
	 */
	void setExpression(String expression){
		if(expressionSet){
			throw new IllegalStateException("setExpression can only be called once");
		}
		expressionSet = true;
		this.fullExpression = expression;
		this.expressions = splitExpressions(expression, type == '%' ? '$' : type);
	}

	/**
	 * @return Returns the original expression as it was in the baseMarkup.
	 */
	public String getOriginalExpresion(){
		// For '%' this rebuilds %{...}, with a leading backslash if escaped. Otherwise it returns
		// the expression as parsed, all its parts included.
		return type == '%' ? (escaped ? '\\' : "") + "%{" + innerExpression + "}": fullExpression;
	}

	public String getInnerExpression() {
		return innerExpression;
	}

	void setInnerExpression(String expression) {
		this.innerExpression = expression.intern();
	}

	public int getStart(){
		return start;
	}

	public int getEnd(){
		return end;
	}

	public void setContainerClass(@SuppressWarnings("rawtypes") Class c){
		containerClassIndex = getClassIndex(c);
	}



	public boolean isEscaped(){
		return escaped;
	}

	public boolean isHtmlTagName() {
		return htmlTagName;
	}

	public boolean isInHtmlTag() {
		return inHtmlTag;
	}

	public boolean isInHtmlAttribValue() {
		return inHtmlAttribValue;
	}

	public boolean isEval(){
		return root.eval;
	}

	public void setEval(boolean eval) {
		root.eval = eval;
	}

	public boolean isNoOutput(){
		// Type '#' never outputs, whatever the root's noOutput says.
		return  root.noOutput || type == '#';
	}

	public void setNoOutput(boolean noOutput){
		root.noOutput = noOutput;
	}


	public boolean isFormValue(){
		return formValue;
	}

	public void setFormValue(boolean formValue){
		this.formValue = formValue;
	}

	/**
	 * Returns a stand-in for the real expression that is safe to place in the markup at the
	 * expression's position:
	 *
	 * as a tag name: wel welSTToken="token"
	 * elsewhere inside a tag, outside an attribute value: weltoken
	 * anywhere else: ${#token}
	 *
	 * The result is computed once and interned.
	 *
	 * @return the safe stand-in tag
	 */
	public String getWicketSafeTag(){
		if(wicketSafeTag == null){
			wicketSafeTag = makeWicketSafeTag().intern();
		}
		return wicketSafeTag;
	}


	private String makeWicketSafeTag(){
		if(htmlTagName){
			// tag name position: becomes an element with the token as attribute
			return new StringBuilder().append(WEL_PREFIX).append(" ").append(WEL_START_TAG_ATTRIB).append("=\"").append(wicketSafeTagToken).append("\"").toString();
		}
		if(inHtmlTag && !inHtmlAttribValue){
			// not the tag name - so an attribute name
			return new StringBuilder().append(WEL_PREFIX).append(wicketSafeTagToken).toString();
		}
		// anywhere else: replaced by a token expression
		return new StringBuilder(WEL_TOKEN_OPEN).append(wicketSafeTagToken).append("}").toString();
	}


	/**
	 * The token is "<containerClassIndex>.<index>", so class index 2 at list position 5 gives
	 * "2.5". Set the container class first. In development mode component must be non-null.
	 */
	void setIndex(int index) {
		this.index = index;
		 if(ELConfig.isWicketDevelopmentMode()){
			String token = component.getPath();
			int colon = token.indexOf(':');
			if(colon == -1){
				token = "0page";
			}else{
				token = new StringBuilder().append("0page").append(token.substring(colon)).toString();
			}
			wicketSafeTagToken = new StringBuilder().append(index).append("::").append(token).toString();
			wicketSafeTagToken = new StringBuilder().append(containerClassIndex).append(".").append(index).toString().intern();
		 }else{
			 wicketSafeTagToken = new StringBuilder().append(containerClassIndex).append(".").append(index).toString().intern();
		 }
	}


	void setComponent(Component component) {
		this.component = component;
	}


	/**
	 * Original start and end position within baseMarkup stored in
	 * rawStart and rawEnd
	 *
	 * @param modifiedStart
	 * @param modifiedEnd
	 */
	public void modifyStartEnd(int modifiedStart, int modifiedEnd){
		// Allowed once per instance. Clones from setPosition may be modified again.
		if(!allowModify){
			throw new WELException("Attempting to modify start and end after already modified.");
		}
		if(modifiedStart < 0 || modifiedEnd <= modifiedStart){
			throw new WELException("Attempting to modify start/end to invalid values : " + modifiedStart + "," + modifiedEnd);
		}

		// Keeps the old position, which getRawStart and getRawEnd return from now on.
		this.rawStart = start;
		this.rawEnd = end;

		this.start = modifiedStart;
		this.end = modifiedEnd;
		allowModify = false;
	}

	/**
	 * Returns a copy of this match at the given start/end position that may be modified again.
	 * If claim is set the match is marked as claimed and the owning list is notified.
	 * @param parentStart
	 * @param parentEnd
	 * @param claim
	 * @return the repositioned copy
	 */
	public ELParseMatch setPosition(int parentStart, int parentEnd, boolean claim){
		// The claim is recorded on the root, so every clone sees it.
		if(claim){
			root.claimed = true;
		}
		try{
			ELParseMatch clone = (ELParseMatch)clone();
			clone.root = this.root;
			clone.start = parentStart;
			clone.end = parentEnd;
			clone.allowModify = true;
			if(claim){
				// Notifies with this, not the clone. When claim is true, owningList must be set or
				// this throws a NullPointerException.
				owningList.notifyClaim(this);
			}
			return clone;
		}catch(CloneNotSupportedException e){
			throw new WELException(e);
		}
	}

	public boolean isClaimed(){
		return root.claimed;
	}

	public int getRawStart(){
		return rawStart == Integer.MIN_VALUE ? start : rawStart;
	}

	public int getRawEnd(){
		return rawStart == Integer.MIN_VALUE ? end : rawEnd;
	}


	public int getParentStart() {
		return parentStart;
	}

	public int getParentEnd() {
		return parentEnd;
	}

	/**
	 * Compares owner position and container class only, not the offsets in the markup.
	 */
	public boolean isIndexClassMatch(ELParseMatch other){
		if(this.ownerIndex == other.ownerIndex &&
				this.containerClassIndex == other.containerClassIndex){
			return true;
		}
		return false;
	}


	public String getWicketSafeTagToken(){
		return wicketSafeTagToken;
	}

	/**
	 * A match may belong to only one list.
	 */
	void setOwningList(ELParseMatchList list) {
		if(owningList != null){
			throw new WELException("Adding ParseMatch to list when it already has an owner");
		}
		owningList = list;
	}

	@Override
	public String toString(){
		return String.format("%s%s:[%s]%s[%s]", (isEscaped() ? "\\" : ""), getWicketSafeTag(), start, type + (expressions == null ? "" : expressions.length == 1 ? expressions[0].getExpression().substring(1) : Arrays.toString(expressions)), end);
	}


	/**
	 * Splits the body of an expression such as ${a; b} into its ';'-separated parts,
	 * ignoring separators inside quotes.
	 * @param fullExpression
	 * @param safeType
	 * @return the parts as expressions of the given type
	 */
	public static Expression[] splitExpressions(String fullExpression, char safeType){
		//strip ${}
		String inner = fullExpression.substring(fullExpression.indexOf('{') + 1, fullExpression.length() - 1);
		// Quick path when there is no ';' at all, whether quoted or not.
		if(fullExpression.indexOf(';') == -1){
			return new Expression[]{buildExpression(safeType, inner)};
		}
		// Holds the opening quote character, so a ';' inside '...' or "..." is not a separator.
		// The other kind of quote inside is taken literally.
		Character quote = null;
		int lastBreak = 0;
		List<Expression> expressions = new ArrayList<>(4);
		for(int i=0;i<inner.length();i++){
			char c = inner.charAt(i);
			if(c == '"' || c == '\''){
				if(quote == null){
					quote = c;
				}else if(quote.charValue() == c){
					quote = null;
				}
			}else if(c == ';' && quote == null){
				expressions.add(buildExpression(safeType, inner.substring(lastBreak, i).trim()));
				lastBreak = i+1;
			}
		}
		if(lastBreak > 0){
			// Adds the text after the last separator. "${a; 'x;y'; b}" gives a, 'x;y' and b, and a
			// trailing ';' gives an empty last part.
			expressions.add(buildExpression(safeType, inner.substring(lastBreak).trim()));
		}

		// If every ';' was quoted, the whole body is one expression.
		return lastBreak == 0 ? new Expression[]{buildExpression(safeType, inner)} : expressions.toArray(new Expression[expressions.size()]);
	}

	private static Expression buildExpression(char type, String inner){
		return new Expression(type, inner);
	}

	/**
	 * Within one JVM the same class always gets the same number.
	 */
	public static synchronized int getClassIndex(@SuppressWarnings("rawtypes") Class c){
		Integer index = CLASS_INDEXES.get(c);
		if(index == null){
			index = currentClassIndex++;
			CLASS_INDEXES.put(c, index);
		}
		return index.intValue();
	}

}
