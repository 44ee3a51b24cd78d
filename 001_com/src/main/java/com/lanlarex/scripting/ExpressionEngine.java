/*
 * Turns a script string into a tree of nodes and runs it against a Scope. parse lexes the text
 * into a token queue that a TokenStream reads from, then hands this engine to the root block,
 * which builds its nodes through the public token and parse methods. The parse methods form a
 * recursive-descent ladder: assignment, logical or, logical and, equality, comparison, additive
 * terms, multiplicative factors, "^", unary, then parenthesised or primary items. Each level
 * consumes its own operators from the shared stream and builds BinaryNode, LogicalNode, UnaryNode,
 * AssignmentNode or ValueNode trees. parse must run before execute, which evaluates whatever the
 * root last parsed.
 */
package com.lanlarex.scripting;

import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.scripting.nodes.AssignmentNode;
import com.lanlarex.scripting.nodes.BinaryNode;
import com.lanlarex.scripting.nodes.LogicalNode;
import com.lanlarex.scripting.nodes.UnaryNode;
import com.lanlarex.scripting.nodes.ValueNode;
import com.lanlarex.scripting.objects.AbstractObject;
import com.lanlarex.scripting.objects.AbstractObjectCall;
import com.lanlarex.scripting.objects.ArrayUtilsObject;
import com.lanlarex.scripting.objects.BlockObject;
import com.lanlarex.scripting.objects.ControlPanelLedObject;
import com.lanlarex.scripting.objects.DateObject;
import com.lanlarex.scripting.objects.DigitalInputObject;
import com.lanlarex.scripting.objects.DoubleObject;
import com.lanlarex.scripting.objects.EnvironObject;
import com.lanlarex.scripting.objects.FileObject;
import com.lanlarex.scripting.objects.FourTwentyInputObject;
import com.lanlarex.scripting.objects.FourTwentyOutputObject;
import com.lanlarex.scripting.objects.HexUtilsObject;
import com.lanlarex.scripting.objects.IntObject;
import com.lanlarex.scripting.objects.IoLogObject;
import com.lanlarex.scripting.objects.JniorObject;
import com.lanlarex.scripting.objects.MathObject;
import com.lanlarex.scripting.objects.ReferenceObject;
import com.lanlarex.scripting.objects.RegistryObject;
import com.lanlarex.scripting.objects.RelayOutputObject;
import com.lanlarex.scripting.objects.StringObject;
import com.lanlarex.scripting.objects.TaskObject;
import com.lanlarex.scripting.objects.TempProbeObject;
import com.lanlarex.scripting.objects.TenVoltInputObject;
import com.lanlarex.scripting.objects.TenVoltOutputObject;
import com.lanlarex.scripting.objects.TimeObject;
import com.lanlarex.tasker.lexer.Lexer;
import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.lexer.TokenStream;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.collections.Queue;

public class ExpressionEngine {

    private boolean Debug = false;
    public boolean shouldDebug() { return Debug; }
    /**
     * Passes the flag on to the token stream as well, so stream-level tracing switches on and off
     * with the engine's own parse traces.
     */
    public void setDebug( boolean shouldDebug ) {
        System.out.println("shouldDebug = " + shouldDebug);
        this.Debug = shouldDebug;
        _tokens.printDebug(shouldDebug);
    }

    private String _script;
    /**
     * The lexer fills this queue, and _tokens reads from the same instance, so both always see one
     * sequence of tokens.
     */
    private final Queue<Token> _tokenQueue = new Queue<Token>();
    private final TokenStream _tokens = new TokenStream(_tokenQueue);
    /**
     * A single root block is reused for every parse, and execute always runs the tree it holds.
     */
    private final BlockObject _root = new BlockObject();

    /**
     * Any failure in lexing or parsing comes out as a RuntimeException that carries the script
     * text, with the original exception kept as the cause.
     */
    public void parse( final String script ) throws Exception {
        try {
            _script = script;
            // Resets the stream before the lexer fills the shared queue with the new script's
            // tokens.
            _tokens.clear();
            Lexer.setDebug( Debug );
            Lexer.parse( _tokenQueue, script );
            if (Debug) {
                for (int i = 0; i < _tokenQueue.size(); i++) {
                    Token token = _tokenQueue.elementAt(i);
                    System.out.println( String.format("   token %d: %s", i, token.toString()) );
                }

            }
            // The root block reads tokens and builds its nodes through this engine, so every parse
            // method below runs inside this call.
            _root.parse( this );
            return;
        }
        catch (Exception ex) {
            throw new RuntimeException(String.format("error parsing '%s'",script),ex);
        }
    }
    public Token currentToken() {
        return _tokens.currentToken();
    }
    /**
     * Advances the stream and returns the new current token. On an empty stream it returns null
     * instead of throwing, so callers must check isEmpty when running off the end matters.
     */
    public Token nextToken() {
        if ( ! _tokens.isEmpty()) {
            Token nextToken = _tokens.nextToken();
            if (Debug) {
                System.out.println( String.format("   next token: %s", nextToken.toString()) );
            }
            return nextToken;
        }
        if ( Debug ) {
            System.out.println( "token stream is empty!" );
        }
        return null;
    }
    public Token peekToken() {
        try {
            throw new RuntimeException("should not call peek");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit( -99 );
            return null;
        }
    }
    /**
     * Returns the token that was current before advancing. Operator branches call it so they keep
     * the operator token while the stream moves on to the right-hand operand.
     */
    public Token eatToken() {
        Token currentToken = _tokens.currentToken();
        nextToken();
        return currentToken;
    }
    /**
     * Throws when the current token does not match. It advances only while tokens remain, so a
     * matching token at the very end stays current.
     */
    public void expect( String expectedContent ) throws UnexpectedTokenException {
        if ( !currentToken().checkContent(expectedContent) ) {
            throw new UnexpectedTokenException(expectedContent,currentToken());
        }
        if ( !isEmpty() ) {
            nextToken();
        }
    }
    public boolean isEmpty() {
        return _tokens.isEmpty();
    }

    /**
     * A statement is parsed as one expression, which starts at the top of the precedence ladder.
     */
    public AbstractNode parseStatement() throws ScriptParserException {
        if (Debug) {
            System.out.println(" parseStatement() " + currentToken());
        }
        return parseExpression();
    }
    public AbstractNode parseExpression() throws ScriptParserException {
        if (Debug) {
            System.out.println("  parseExpression() " + currentToken());
        }
        AbstractNode leftNode = parseAssignment();
        if (Debug) {
            System.out.println("  parseExpression() leftNode = " + leftNode);
        }
        if (null == leftNode) {
            try {
                throw new RuntimeException();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return leftNode;
    }
    /**
     * Parses a logical-or expression and, if "=" follows, builds an AssignmentNode. The right-hand
     * side is one logical-or expression, not another assignment.
     */
    public AbstractNode parseAssignment() throws ScriptParserException {
        if (Debug) {
            System.out.println("  parseAssignment() " + currentToken());
        }
        AbstractNode leftNode = parseLogicalOr();
        System.out.println("parseAssignment() leftNode = " + leftNode);
        if (Debug) {
            System.out.println("  parseAssignment() " + currentToken());
        }
        // Checks isEmpty before reading the current token, because a bare expression can use up
        // the whole stream.
        if ( !isEmpty() ) {
            switch (currentToken().getContent()) {
                case "=":
                    nextToken();
                    if (leftNode instanceof ReferenceObject) {
                        return new AssignmentNode( leftNode, parseLogicalOr() );
                    }
                    // A target that is not a ReferenceObject is rejected. For example, "1 = 2"
                    // reaches this line because its left side is a ValueNode.
                    throw new ScriptParserException( String.format("cannot assign to %s", leftNode) );
            }
        }
        if ( Debug ) {
            System.out.println("  parseAssignment() leftNode = " + leftNode);
        }
        if ( null == leftNode ) {
            try {
                throw new RuntimeException();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return leftNode;
    }

    /**
     * Right-recursive, so "a || b || c" builds LogicalNode(a, LogicalNode(b, c)). Its operands
     * come from the && level, which binds tighter.
     */
    protected AbstractNode parseLogicalOr() throws ScriptParserException {
        if (Debug) {
            System.out.println( "   parseLogicOr() " + currentToken());
        }
        AbstractNode leftNode = parseLogicalAnd();
        switch (currentToken().getContent()) {
            case "||":
                Token operatorToken = eatToken();
                leftNode = new LogicalNode( operatorToken, leftNode, parseLogicalOr() );
                break;
        }
        if (Debug) {
            System.out.println( "   parseLogicalOr() leftNode = " + leftNode);
        }
        return leftNode;
    }
    /**
     * Groups to the right like the || level: "a && b && c" becomes a && (b && c). Each operand is
     * an equality expression.
     */
    protected AbstractNode parseLogicalAnd() throws ScriptParserException {
        if (Debug) {
            System.out.println( "    parseLogicAnd() " + currentToken());
        }
        AbstractNode leftNode = parseEquality();
        switch (currentToken().getContent()) {
            case "&&":
                Token operatorToken = eatToken();
                return new LogicalNode( operatorToken, leftNode, parseLogicalAnd() );
        }
        return leftNode;
    }
    /**
     * Takes at most one "==" or "!=" and does not loop. Both operands are comparisons, and both
     * operators produce a LogicalNode.
     */
    protected AbstractNode parseEquality() throws ScriptParserException {
        if (Debug) {
            System.out.println( "     parseEquality() " + currentToken());
        }
        AbstractNode leftNode = parseComparison();
        if (Debug) {
            System.out.println( "     parseEquality() leftNode = " + leftNode);
        }
        if (Debug) {
            System.out.println( "     --- parseEquality() " + currentToken());
        }
        switch (currentToken().getContent()) {
            case "==":
                Token operatorToken = eatToken();
                return new LogicalNode( operatorToken, leftNode, parseComparison() );
            case "!=":
                operatorToken = eatToken();
                leftNode = new LogicalNode( operatorToken, leftNode, parseComparison() );
                break;
        }
        return leftNode;
    }
    /**
     * Takes at most one relational operator, with additive terms on each side. For example, "1 + 2
     * < 4" compares the sum 1 + 2 with 4.
     */
    protected AbstractNode parseComparison() throws ScriptParserException {
        if (Debug) {
            System.out.println( "      parseComparison() " + currentToken());
        }
        AbstractNode leftNode = parseTerm();
        if (Debug) {
            System.out.println( "      parseComparison() leftNode = " + leftNode);
        }
        switch (currentToken().getContent()) {
            case "<":
            case "<=":
            case ">":
            case ">=":
                Token operatorToken = eatToken();
                return new LogicalNode( operatorToken, leftNode, parseTerm() );
        }
        return leftNode;
    }
    /**
     * Loops to group left to right. "1 - 2 - 3" builds BinaryNode(-, BinaryNode(-, 1, 2), 3),
     * which is -4 rather than 2.
     */
    protected AbstractNode parseTerm() throws ScriptParserException {
        if ( Debug ) {
            System.out.println( "       parseTerm() " + currentToken());
        }
        AbstractNode leftNode = parseFactor();
        if (Debug) {
            System.out.println( "       parseTerm() leftNode = " + leftNode);
        }
        while ( currentToken().checkContent( "+", "-" ) ) {
            Token operator = eatToken();
            AbstractNode rightNode = parseFactor();
            if (Debug) {
                System.out.println( "       parseTerm() rightNode = " + rightNode);
            }
            leftNode = new BinaryNode( operator, leftNode, rightNode );
        }
        return leftNode;
    }
    /**
     * Multiplicative operators sit below the additive loop, so they bind tighter. "1 + 2 * 3"
     * builds the 2 * 3 node first, and that node is the right operand of "+".
     */
    protected AbstractNode parseFactor() throws ScriptParserException {
        if ( Debug ) {
            System.out.println( "        parseFactor() " + currentToken());
        }
        AbstractNode leftNode = parseExp();
        if (Debug) {
            System.out.println("        parseFactor() leftNode = " + leftNode);
        }
        while ( currentToken().checkContent( "*", "/", "%" ) ) {
            Token operatorToken = eatToken();
            AbstractNode rightNode = parseExp();
            if (Debug) {
                System.out.println("new binary node = " + leftNode + " " + operatorToken + " " + rightNode);
            }
            leftNode = new BinaryNode( operatorToken, leftNode, rightNode );
        }
        return leftNode;
    }
    /**
     * "^" binds tighter than "*" and also groups left to right in this loop, so "2 ^ 3 ^ 2"
     * becomes (2 ^ 3) ^ 2.
     */
    protected AbstractNode parseExp() throws ScriptParserException {
        if ( Debug ) {
            System.out.println( "        parseExp() " + currentToken());
        }
        AbstractNode leftNode = parseUnary();
        if (Debug) {
            System.out.println("        parseExp() leftNode = " + leftNode);
        }
        while ( currentToken().checkContent( "^" ) ) {
            Token operatorToken = eatToken();
            AbstractNode rightNode = parseUnary();
            if (Debug) {
                System.out.println("new binary node = " + leftNode + " " + operatorToken + " " + rightNode);
            }
            leftNode = new BinaryNode( operatorToken, leftNode, rightNode );
        }
        return leftNode;
    }
    /**
     * A prefix "-" or a NOT token recurses into itself, so "- - x" nests two UnaryNodes. Unary
     * binds tighter than "^": "-2 ^ 2" groups as (-2) ^ 2.
     */
    protected AbstractNode parseUnary() throws ScriptParserException {
        Token currentToken = currentToken();
        if (Debug) {
            System.out.println("         parseUnary() " + currentToken);
        }
        AbstractNode leftNode = null;
        if ( currentToken.checkContent( "-" ) || currentToken.checkType( TokenType.NOT ) ) {
            Token operatorToken = eatToken();
            AbstractNode right = parseUnary();
            leftNode = new UnaryNode( operatorToken, right );
        }
        if ( null == leftNode ) {
            leftNode = parseCall();
        }
        if ( Debug ) {
            System.out.println("         parseUnary leftNode = " + leftNode);
        }
        return leftNode;
    }
    /**
     * A parenthesised group restarts at parseExpression, so any operator can appear inside it.
     * Everything else goes through parsePrimary.
     */
    protected AbstractNode parseCall() throws ScriptParserException {
        Token currentToken = currentToken();
        if (Debug) {
            System.out.println("          parseCall() " + currentToken);
        }
        AbstractNode leftNode = null;
        // token type 40: an opening parenthesis
        if ( currentToken.checkType( TokenType.LPAREN ) ) {
            nextToken();
            leftNode = parseExpression();
            // Consumes the closing parenthesis, or throws UnexpectedTokenException if something
            // else follows the inner expression.
            expect(")");
        }
        else {
            leftNode = parsePrimary();
            // Object calls and references read their own following tokens through this engine.
            // Literals come back from parsePrimary as ValueNodes, which are not AbstractObjects,
            // so they are returned as they are.
            if ( (null != leftNode) && (leftNode instanceof AbstractObjectCall || leftNode instanceof ReferenceObject) ) {
                ((AbstractObject) leftNode).parse( this );
            }
        }
        if (Debug) {
            System.out.println("          parseCall() leftNode = " + leftNode);
        }
        return leftNode;
    }
    /**
     * Indentation for debug traces, one space deeper for each level down the ladder.
     */
    private static final String PARSE_STATEMENT_SPACES = " ";
    private static final String PARSE_ASSIGNMENT_SPACES = "  ";
    private static final String PARSE_EXPRESSION_SPACES = PARSE_ASSIGNMENT_SPACES;
    private static final String PARSE_LOGICAL_OR_SPACES = "   ";
    private static final String PARSE_LOGICAL_AND_SPACES = "    ";
    private static final String PARSE_EQUALITY_SPACES = "     ";
    private static final String PARSE_COMPARISON_SPACES = "      ";
    private static final String PARSE_TERM_SPACES = "       ";
    private static final String PARSE_FACTOR_SPACES = "        ";
    private static final String PARSE_UNARY_SPACES = "         ";
    private static final String PARSE_CALL_SPACES = "          ";
    private static final String PARSE_PRIMARY_SPACES = "           ";
    /**
     * Literal tokens are consumed here and become ValueNodes. For keywords and names, no branch
     * advances the stream; the token stays current for the object's own parse, which parseCall
     * invokes.
     */
    private AbstractNode parsePrimary() throws ScriptParserException {
        Token currentToken = currentToken();
        if (Debug) {
            System.out.println( String.format( "%sparsePrimary(): %s", PARSE_PRIMARY_SPACES, currentToken().toString()) );
        }
        
        // token type 3: a number literal
        if ( currentToken.checkType( TokenType.NUMERIC ) ) {
            // The number's type is chosen by whether its text has a dot: "2.5" becomes a Double
            // and "42" an Integer. Text such as "3000000000" makes Integer.valueOf throw, and
            // parse wraps that error.
            if ( currentToken().content.contains(".") ) {
                return new ValueNode( Double.valueOf(eatToken().content) );
            }
            else {
                return new ValueNode( Integer.valueOf(eatToken().content) );
            }
        }
        // token type 16: a boolean literal
        if ( currentToken.checkType( TokenType.LITERAL ) ) {
            // Boolean literals are stored as their text "true" or "false", not as Boolean values.
            // A LITERAL token with any other content falls through to the checks below.
            if ( currentToken.checkContent( "true" ) ) {
                return new ValueNode( eatToken().content );
            }
            else if ( currentToken.checkContent( "false" ) ) {
                return new ValueNode( eatToken().content );
            }
        }
        // token type 4: a string literal
        if ( currentToken.checkType( TokenType.STRING ) ) {
            return new ValueNode( eatToken().getContent() );
        }
        AbstractObject abstractObject = null;
        // Each keyword maps to one built-in object type. Matching is on the token's content, so a
        // keyword used as a variable name still gives the built-in object.
        if ( currentToken.checkContent( "din" ) ) {
            abstractObject = new DigitalInputObject();
        }
        else if ( currentToken.checkContent( "rout" ) ) {
            abstractObject = new RelayOutputObject();
        }
        else if ( currentToken.checkContent( "iin" ) ) {
            abstractObject = new FourTwentyInputObject();
        }
        else if ( currentToken.checkContent( "iout" ) ) {
            abstractObject = new FourTwentyOutputObject();
        }
        else if ( currentToken.checkContent( "vin" ) ) {
            abstractObject = new TenVoltInputObject();
        }
        else if ( currentToken.checkContent( "vout" ) ) {
            abstractObject = new TenVoltOutputObject();
        }
        else if ( currentToken.checkContent( "fpled" ) ) {
            abstractObject = new ControlPanelLedObject();
        }
        else if ( currentToken.checkContent( "jnior" ) ) {
            abstractObject = new JniorObject();
        }
        else if ( currentToken.checkContent( "arrayutils" ) ) {
            abstractObject = new ArrayUtilsObject();
        }
        else if ( currentToken.checkContent( "hexutils" ) ) {
            abstractObject = new HexUtilsObject();
        }
        else if ( currentToken.checkContent( "date" ) ) {
            abstractObject = new DateObject();
        }
        else if ( currentToken.checkContent( "file" ) ) {
            abstractObject = new FileObject();
        }
        else if ( currentToken.checkContent( "task" ) ) {
            abstractObject = new TaskObject();
        }
        else if ( currentToken.checkContent( "time" ) ) {
            abstractObject = new TimeObject();
        }
        else if ( currentToken.checkContent( "string" ) ) {
            abstractObject = new StringObject();
        }
        else if ( currentToken.checkContent( "temp" ) ) {
            abstractObject = new TempProbeObject();
        }
        else if ( currentToken.checkContent( "env" ) ) {
            abstractObject = new EnvironObject();
        }
        else if ( currentToken.checkContent( "reg" ) || currentToken.checkContent( "registry" ) ) {
            abstractObject = new RegistryObject();
        }
        else if ( currentToken.checkContent( "math" ) ) {
            abstractObject = new MathObject();
        }
        else if ( currentToken.checkContent( "int" ) ) {
            abstractObject = new IntObject();
        }
        else if ( currentToken.checkContent( "double" ) ) {
            abstractObject = new DoubleObject();
        }
        else if ( currentToken.checkContent( "iolog" ) ) {
            abstractObject = new IoLogObject();
        }
        else {
            // Any token that matches no keyword, such as a variable name, becomes a
            // ReferenceObject. That type is the only assignable target in parseAssignment.
            abstractObject  = new ReferenceObject();
        }
        return abstractObject;
    }

    /**
     * Evaluates the tree from the last successful parse against the given scope and returns the
     * root block's result.
     */
    public Object execute( Scope scope ) {
        return _root.execute( scope );
    }
}
