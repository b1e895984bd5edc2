package JaldeFen;

/**
 * A date format that StringUtil.parseDate may be given; null means the ISO forms.
 */
public class DateFormatSpec {
}
