/*
 * Parses name("path").field, keeping the path as a literal string, and at execution answers only
 * the size field with the file's length in bytes. Any other field name yields null.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.scripting.nodes.ValueNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;

import java.io.File;

public class FileObject extends AbstractObjectCall {

   private String _filename;

   public FileObject () {
   }

   @Override
   public AbstractNode parse (ExpressionEngine parser) throws ScriptParserException {
      try {
         System.out.println ("FileObject parser.currentToken() = " + parser.currentToken ());
         parser.nextToken ();
         parser.expect ("(");
         // The argument must parse to a ValueNode holding a String; any other expression fails a
         // cast here, and the catch below turns that into a ScriptParserException.
         ValueNode valueNode = (ValueNode) parser.parseExpression ();
         System.out.println ("valueNode = " + valueNode);
         _filename = (String) valueNode.Value;
         System.out.println ("_filename = " + _filename);
         parser.expect (")");
         parser.expect (".");
         if (!parser.currentToken ().checkType (TokenType.IDENTIFIER))
            throw new UnexpectedTokenException ("FIELD NAME", parser.currentToken ());
         _fieldOrMethodName = parser.eatToken ().content;
      } catch (Exception ex) {
         throw new ScriptParserException ("unable to process file object", ex);
      }
      return this;
   }

   @Override
   public Object execute (Scope scope) {
      boolean _debug_ = scope.isDebug ();
      // The field name is matched without regard to case, so SIZE and size behave alike.
      if ("size".equalsIgnoreCase (_fieldOrMethodName)) {
         File file = new File (_filename);
         if (_debug_) System.out.println ("   " + _filename + ".size = " + file.length ());
         // File.length returns 0 for a file that does not exist, so a missing file reads as size 0
         // rather than raising an error; the value comes back boxed as a Long.
         return file.length ();
      }

      return null;
   }

}
