/*
 * Checks the template engine and its context: a classpath template merged with the values put into
 * a context, the scope of macro parameters, dotted getter paths, literals and comparisons, and the
 * precedence of arithmetic in #set. Each evaluate result is trimmed before it is compared.
 */
package com.oracle.determinations.util.templating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class TemplatingTest {

    @Test
    public void mergesClasspathTemplateWithContext() {
        // Templates are looked up under /templates/ on the classpath.
        ClasspathTemplatingEngine engine = new ClasspathTemplatingEngine("/templates/");
        TemplateContext ctx = new TemplateContext();
        ctx.put("name", "Ann");
        ctx.put("items", Arrays.asList("one", "two"));
        ctx.put("vip", Boolean.TRUE);
        String text = engine.merge("letter.txt", ctx);
        assertTrue(text, text.startsWith("Dear Ann,"));
        assertTrue(text, text.contains("- one") && text.contains("- two"));
        assertTrue(text, text.contains("VIP") && !text.contains("comment"));
        // A template that does not exist merges to an empty string.
        assertEquals("a missing template merges to nothing", "", engine.merge("missing.txt", ctx));
    }

    @Test
    public void macroParametersAreRestoredAfterTheCall() {
        TemplateContext ctx = new TemplateContext();
        ctx.put("x", "outer");
        ctx.put("y", "inner");
        // Inside the macro, $x takes $y's value inner; after the call $x reads outer again.
        String text = ctx.evaluate("#macro(show $x)[$x]#end#show($y) $x");
        assertEquals("[inner] outer", text.trim());
    }

    @Test
    public void dottedPathFollowsEveryGetter() {
        TemplateContext ctx = new TemplateContext();
        ctx.put("file", new File("/tmp/docs/a.txt"));
        // Each step calls a getter: getParentFile() on /tmp/docs/a.txt and then getName(), which
        // gives docs.
        assertEquals("docs", ctx.evaluate("$file.parentFile.name").trim());
    }

    @Test
    public void decimalLiteralsAndBracketedComparisonsAreEvaluated() {
        TemplateContext ctx = new TemplateContext();
        ctx.put("a", 1);
        ctx.put("b", 2);
        assertEquals("1.5", ctx.evaluate("#set($rate = 1.5)$rate").trim());
        assertEquals("both", ctx.evaluate("#if(($a == 1) && ($b == 2))both#end").trim());
        // The braces around $n stay as literal text.
        assertEquals("{Ann} is here", ctx.evaluate("#set($n = \"Ann\"){$n} is here").trim());
    }

    @Test
    public void setArithmeticBindsMultiplicationFirstAndGroupsToTheLeft() {
        TemplateContext ctx = new TemplateContext();
        ctx.put("n", 8);
        // Multiplication binds first: 2*3+4 is 6+4, which is 10.
        assertEquals("10", ctx.evaluate("#set($r = 2 * 3 + 4)$r").trim());
        // Grouping to the left gives (8-2)-1 = 5; grouping to the right would give 7.
        assertEquals("5", ctx.evaluate("#set($r = $n - 2 - 1)$r").trim());
        assertEquals("13", ctx.evaluate("#set($r = 2 + 3 * 4 - 1)$r").trim());
        // (8/2)/2 = 2; grouping to the right would give 8/(2/2) = 8.
        assertEquals("2", ctx.evaluate("#set($r = $n / 2 / 2)$r").trim());
        // The parentheses override precedence: 2*7 = 14.
        assertEquals("14", ctx.evaluate("#set($r = 2 * (3 + 4))$r").trim());
    }
}
