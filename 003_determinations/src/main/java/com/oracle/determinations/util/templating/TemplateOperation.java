/*
 * Empty base type shared by parsed template nodes such as directives and macros.
 */
package com.oracle.determinations.util.templating;

public class TemplateOperation 
{

}
