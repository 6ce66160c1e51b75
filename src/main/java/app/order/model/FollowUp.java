package app.order.model;

/**
 * One step of an order's follow-up schedule, e.g. two weeks.
 */
public class FollowUp
{
    /** The unit of a follow-up period; toString gives the text stored and sent. */
    public enum FollowUpUnit
    {
        DAYS("Days"), WEEKS("Weeks"), MONTHS("Months");

        private final String text;

        FollowUpUnit(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }

        static FollowUpUnit fromString(String text)
        {
            for (FollowUpUnit unit : values())
            {
                if (unit.text.equalsIgnoreCase(text))
                {
                    return unit;
                }
            }
            return null;
        }
    }

    private final FollowUpUnit unit;
    private final int value;

    public FollowUp(String unit, int value)
    {
        this.unit = FollowUpUnit.fromString(unit);
        this.value = value;
    }

    public FollowUpUnit getUnit()
    {
        return unit;
    }

    public FollowUpUnit getPeriodUnit()
    {
        return unit;
    }

    public int getValue()
    {
        return value;
    }
}
