/*
 * Tests an attribute against a like template. On each call it turns the template into a regular
 * expression and matches that against the whole text of the value.
 */
package torn.omea.framework.queries;

import java.util.regex.Pattern;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.Attribute;

/**
 * The attribute matches an SQL like template: <code>%</code> any text, <code>_</code> one character,
 * <code>\</code> escapes the next character. Without case, both sides are compared in upper case.
 * A null attribute does not match.
 */
public class IsLike implements Query
{
	private final Attribute exp;
	private final String template;
	private final boolean caseSensitive;

	public IsLike(Attribute exp,String template,boolean caseSensitive)
	{
		this.exp=exp;
		this.template=template;
		this.caseSensitive=caseSensitive;
	}

	public Attribute getExp()
	{
		return exp;
	}

	public String getTemplate()
	{
		return template;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public OmeaPool getPool()
	{
		return exp.getPool();
	}

	public boolean fitsCached(OmeaContext context,OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		Object value;
		try
		{
			value=exp.getCachedResult(context,id,null);
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			return false;
		}
		// Null values and missing objects both fail, so a Negative around this query makes them
		// fit.
		if (value==null)
			return false;
		String text=value.toString();
		String like=template;
		if (!caseSensitive)
		{
			// The template is upper-cased before it is translated, so escaped characters are
			// upper-cased too and still match either case.
			text=text.toUpperCase();
			like=like.toUpperCase();
		}
		StringBuffer regex=new StringBuffer();
		for(int i=0; i<like.length(); i++)
		{
			char c=like.charAt(i);
			// A backslash escapes only when a character follows it; a trailing backslash falls to
			// the last branch and matches itself. Example: the template a\_% becomes quoted a,
			// quoted _, then .*, which matches a_x but not abx.
			if (c=='\\' && i+1<like.length())
				regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
			else if (c=='%')
				regex.append(".*");
			else if (c=='_')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		// matches needs the whole text to fit, and DOTALL lets % and _ match line breaks as well.
		return Pattern.compile(regex.toString(),Pattern.DOTALL).matcher(text).matches();
	}
}
