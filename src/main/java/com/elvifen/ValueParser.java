/*
 * Turns user-entered text into typed values, checks it, and classifies the change against the
 * previous value. Static factory methods pick a private subclass for wine types, floats, integers,
 * strings, grape lists, ratings, booleans or dates. Each parse trims the input, maps blank text to
 * null and returns ERROR with a MessageCode for unparseable or out-of-range input. Otherwise it
 * yields UNCHANGED, WARNING (VALUE_ERASED), NEW or CHANGE, mostly through createParseResult;
 * FloatParser and IntegerParser repeat that decision inline. Every ParseResult carries the field's
 * name string id with both values.
 */
package com.elvifen;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * - Convert string value in to typed data.
 * - Compare the new data with the old data in order to show the difference
 *   to the user
 * - Validate the new data. Validation rules vary from value to value.
 * - If validation fails, ParseResult will explain the error.
 * 
 */
public abstract class ValueParser  {
    
    /**
     * Resource id naming the field, copied into every ParseResult this parser builds.
     */
    private int mNameStringId;

    public ValueParser(int nameStringId) {
        this.mNameStringId = nameStringId;
    }

    public int getNameStringId() {
        return mNameStringId;
    }

    /**
     * The ternary chain tests its cases in order: both null or equal gives UNCHANGED, new null
     * gives WARNING/VALUE_ERASED, previous null gives NEW, and anything else gives CHANGE. For
     * example, previous "Merlot" and new null gives WARNING, while previous null and new "Merlot"
     * gives NEW. Equality uses newValue.equals, so both values must be of the same type: a Float
     * 5.0 against an Integer 5 counts as CHANGE.
     */
    public ParseResult createParseResult(
            Object previousValue,
            Object newValue) {
        /*
         * There are 4 cases for invoking createParseResult()
         * - previousValue == null && newValue == null
         * - previousValue == null && newValue != null
         * - previousValue != null && newValue == null
         * - previousValue != null && newValue != null
         */
        return 
            // both null
            (newValue == null && previousValue == null)
            // or both non-null and equal
            ||
            (newValue != null && newValue.equals(previousValue)) ? new ParseResult(Status.UNCHANGED, getNameStringId(), previousValue, newValue)
                :
                    // value erased
                    newValue == null ?  new ParseResult(Status.WARNING, MessageCode.VALUE_ERASED, getNameStringId(), previousValue, newValue)
                        : 
                            // value added
                        previousValue == null ? new ParseResult(Status.NEW, getNameStringId(), previousValue, newValue)
                        : 
                            // value changed
                            new ParseResult(Status.CHANGE, getNameStringId(), previousValue, newValue);        
    }


    /**
     * Callers pass text that is already trimmed, so whitespace-only input counts as empty here.
     */
    private static boolean isEmpty(CharSequence value) {
        return value == null || value.equals("");
    }

    public static ValueParser getWineTypeParser(int nameStringId) {
        return new WineTypeParser(nameStringId      );
    }

    /**
     * A null bound disables that side of the range check; this overload leaves the maximum
     * unbounded.
     */
    public static ValueParser getFloatParser(int nameStringId, Float minAllowedValue) {
        return new FloatParser(nameStringId, minAllowedValue);
    }

    public static ValueParser getFloatParser(int nameStringId, Float minAllowedValue, Float maxAllowedValue) {
        return new FloatParser(nameStringId, minAllowedValue, maxAllowedValue);
    }

    public static ValueParser getIntegerParser(int nameStringId, Integer minAllowedValue, Integer maxAllowedValue) {
        return new IntegerParser(nameStringId, minAllowedValue, maxAllowedValue);
    }

    public static ValueParser getStringParser(int nameStringId) {
        return new StringParser(nameStringId);
    }

    public static ValueParser getGrapesParser(int nameStringId) {
        return new GrapesParser(nameStringId);
    }

    public static ValueParser getRatingParser(int nameStringId) {
        return new RatingParser(nameStringId);
    }

    public static ValueParser getBooleanParser(int nameStringId) {
        return new BooleanParser(nameStringId);
    }

    public static ValueParser getDateParser(int nameStringId,
            WsDate minAllowedDate, WsDate maxAllowedDate) {
        return new DateParser(nameStringId,minAllowedDate, maxAllowedDate);
    }

    /**
     * previousValue must be null or of the type the subclass casts it to. newValue must be
     * non-null, because every subclass trims it first.
     */
    public abstract ParseResult parse(Object previousValue, String newValue);


    private static class WineTypeParser extends ValueParser {
        public WineTypeParser(int nameStringId) {
            super(nameStringId);
        }

        @Override
        public ParseResult parse(Object previousValue, String newValue) {
            // Upper-casing with Locale.US lets input in any letter case match constant names
            // without device-locale case rules changing letters, so " abc " becomes "ABC".
            final String canonicalValue = newValue.trim().toUpperCase(Locale.US);
            ParseResult result = null;
            try {
                WineType newWineType;
                if (isEmpty( canonicalValue)) {
                    newWineType = null;
                } else {
                    // valueOf throws IllegalArgumentException for a name with no matching
                    // constant; that exception is caught below.
                    newWineType = WineType.valueOf(canonicalValue);
                }
                // A previous UNDEFINED counts as no value, so picking a real type reports NEW
                // instead of CHANGE. If the input is empty, previous becomes null as well and the
                // result is UNCHANGED. If the input is UNDEFINED, previous stays unchanged and the
                // result is also UNCHANGED.
                if (previousValue == WineType.UNDEFINED &&
                        newWineType != WineType.UNDEFINED) {
                    previousValue = null;
                }
                result = createParseResult(previousValue, newWineType);
            } catch (IllegalArgumentException ex) {
                // The error keeps the raw, untrimmed input, so the message shows exactly what was
                // typed.
                result = new ParseResult(
                        Status.ERROR,
                        MessageCode.INVALID_VALUE,
                        getNameStringId(),
                        previousValue,
                        newValue);
            }
            return result;
        }

    }

    private static class FloatParser extends ValueParser {
        /**
         * Inclusive bounds; null means no limit on that side.
         */
        Float mMinAllowedValue;
        Float mMaxAllowedValue;

        public FloatParser(int nameStringId, Float minAllowedValue, Float maxAllowedValue) {
            super(nameStringId);
            this.mMinAllowedValue = minAllowedValue;
            this.mMaxAllowedValue = maxAllowedValue;
        }

        public FloatParser(int nameStringId, Float minAllowedValue) {
            this(nameStringId, minAllowedValue, null);
        }

        @Override
        public ParseResult parse(Object previousValue, String inputNewValue) {
            final Float prevVal = (Float) previousValue;
            final String canonicalInput = inputNewValue.trim();
            ParseResult result = null;
            try {
                Float newVal;
                if (isEmpty(canonicalInput)) {
                    newVal = null;
                } else {
                    // Non-numeric text makes Float.valueOf throw NumberFormatException, which
                    // lands in the catch below.
                    newVal = Float.valueOf(canonicalInput);
                }
                // Equality is tested before the range. With min 0, previous -1 and input "-1", the
                // result is UNCHANGED rather than ERROR.
                if ((newVal == null && prevVal == null) ||
                    (newVal != null && newVal.equals(prevVal))) {
                    result = new ParseResult(Status.UNCHANGED, getNameStringId(), prevVal, newVal);
                } else if (
                        ((mMinAllowedValue != null && newVal != null && newVal < mMinAllowedValue) ||
                                (mMaxAllowedValue != null && newVal != null && newVal > mMaxAllowedValue))) {
                    // An out-of-range error keeps the raw input string, not the parsed float.
                    result = new ParseResult(Status.ERROR, MessageCode.INVALID_VALUE, getNameStringId(), prevVal, inputNewValue);
                } else if (newVal == null) {
                    result = new ParseResult(
                            Status.WARNING,
                            MessageCode.VALUE_ERASED,
                            getNameStringId(), prevVal, newVal);
                } else if (prevVal == null) {
                    result = new ParseResult(Status.NEW, getNameStringId(), prevVal, newVal);
                } else {
                    result = new ParseResult(Status.CHANGE, getNameStringId(), prevVal, newVal);
                }
            } catch (NumberFormatException e) {
                result = new ParseResult(
                        Status.ERROR,
                        MessageCode.INVALID_VALUE,
                        getNameStringId(),
                        previousValue,
                        inputNewValue);
            }
            return result;
        }

    }

    private static class IntegerParser extends ValueParser {
        Integer mMinAllowedValue;
        Integer mMaxAllowedValue;

        public IntegerParser(int nameStringId, Integer minAllowedValue, Integer maxAllowedValue) {
            super(nameStringId);
            this.mMinAllowedValue = minAllowedValue;
            this.mMaxAllowedValue = maxAllowedValue;
        }
        @Override
        public ParseResult parse(Object previousValue, String originalInput) {
            final Integer previousVal = (Integer) previousValue;

            final String trimmedInput = originalInput.trim();
            ParseResult result = null;
            try {
                Integer newVal;
                if (isEmpty(trimmedInput)) {
                    newVal = null;
                } else {
                    // Text such as "3.5", or a number beyond the int range, throws
                    // NumberFormatException here.
                    newVal = Integer.valueOf(trimmedInput);
                }
                // Unlike FloatParser, the range is tested before equality. With max 10, previous
                // 12 and input "12", the result is ERROR.
                if ((newVal != null && (
                        (mMinAllowedValue != null && newVal < mMinAllowedValue) ||
                        (mMaxAllowedValue != null && newVal > mMaxAllowedValue)))) {
                    result = new ParseResult(Status.ERROR, MessageCode.INVALID_VALUE, getNameStringId(), previousValue, originalInput);
                } else if ((newVal == null && previousValue == null) ||
                        (newVal != null && newVal.equals(previousValue))) {
                    result = new ParseResult(Status.UNCHANGED, getNameStringId(), previousVal, newVal);
                } else if (newVal == null) {
                    result = new ParseResult(
                            Status.WARNING,
                            MessageCode.VALUE_ERASED,
                            getNameStringId(), previousVal, newVal);
                } else if (previousVal == null) {
                    result = new ParseResult(Status.NEW, getNameStringId(), previousVal, newVal);
                } else {
                    result = new ParseResult(Status.CHANGE, getNameStringId(), previousVal, newVal);
                }
            } catch (NumberFormatException e) {
                result = new ParseResult(
                        Status.ERROR,
                        MessageCode.INVALID_VALUE,
                        getNameStringId(),
                        previousValue,
                        originalInput);
            }
            return result;
        }

    }

    private static class StringParser extends ValueParser {

        public StringParser(int nameStringId) {
            super(nameStringId);
        }


        @Override
        public ParseResult parse(Object previousValue, String newValue) {
            // The previous value is normalized the same way as the input, so a stored " " against
            // empty input, or "abc " against "abc", reports UNCHANGED.
            String previousStringValue = (String) previousValue;

            if (previousStringValue != null) {
                previousStringValue = previousStringValue.trim();
            }
            if ("".equals(previousStringValue)) {
                previousStringValue = null;
            }
            String newStringValue = newValue.trim();
            if (newStringValue.equals("")) {
                newStringValue = null;
            }
            return createParseResult(previousStringValue, newStringValue);
        }

    }
    private static class GrapesParser extends ValueParser {

        /**
         * The name is one or more characters that are neither digits nor '%', and it may contain
         * spaces.
         */
        private static final String GRAPE_NAME_PATTERN = "([^0-9%]+)";
        /**
         * The optional tail is whitespace, then one to three digits (group 2), then optional
         * spaces and '%'. Because the name is greedy, "Merlot 60%" matches only after backtracking
         * gives the space to \s+: group 1 is "Merlot" and group 2 is "60". "Merlot60" fails,
         * because a digit needs whitespace before it.
         */
        private static final String GRAPE_PERCENTAGE_PATTERN = "(?:\\s+(\\d{1,3})\\s*%?\\s*)?";
        /**
         * Commas split entries, and the whitespace around each comma is consumed with it.
         */
        private static final Pattern GRAPE_SEPARATOR = Pattern.compile("\\s*[,]\\s*");
        private static final Pattern GRAPE_PATTERN = Pattern.compile(GRAPE_NAME_PATTERN + GRAPE_PERCENTAGE_PATTERN);


        public GrapesParser(int nameStringId) {
            super(nameStringId);
        }


        @Override
        public ParseResult parse(Object previousValue, String newValue) {
            Grapes previousGrapes = (Grapes) previousValue;
            // An empty previous list counts as no value, so clearing it reports UNCHANGED instead
            // of VALUE_ERASED.
            if (previousGrapes != null && previousGrapes.size() == 0) {
                previousGrapes = null;
            }

            Grapes newGrapes = null;
            String s = newValue.trim();
            if (s.equals("")) {
                newGrapes = null; // empty
            } else {
                newGrapes = new Grapes();
                final String[] grapeDefs = GRAPE_SEPARATOR.split(s);
                // At most three entries are allowed, so "a, b, c, d" yields TOO_MANY_VALUES.
                if (grapeDefs.length > 3) {
                    return new ParseResult(
                            Status.ERROR,
                            MessageCode.TOO_MANY_VALUES,
                            getNameStringId(),
                            previousGrapes,
                            s);
                }
                // split drops trailing empty strings, so input made only of commas, such as ",",
                // gives a zero-length array.
                if (grapeDefs.length == 0) {
                    return new ParseResult(
                            Status.ERROR,
                            MessageCode.INVALID_VALUE,
                            getNameStringId(),
                            previousGrapes,
                            s);
                }
                for (final String grapeDef : grapeDefs) {
                    final Matcher m = GRAPE_PATTERN.matcher(grapeDef);

                    // An empty middle entry, as in "a,,b", fails to match and is reported as
                    // INVALID_VALUE.
                    if (!m.matches()) {
                        return new ParseResult(
                                Status.ERROR,
                                MessageCode.INVALID_VALUE,
                                getNameStringId(),
                                previousGrapes,
                                s);
                    }
                    // Trimming removes the space the name pattern kept before the percentage. A
                    // name that is only whitespace is rejected below.
                    final String name = m.group(1).trim();
                    if (isEmpty(name)) {
                        return new ParseResult(
                                Status.ERROR,
                                MessageCode.INVALID_VALUE,
                                getNameStringId(),
                                previousGrapes,
                                s);
                    }
                    Integer percentage;
                    if (isEmpty(m.group(2))) {
                        percentage = null;
                    } else {
                        // Group 2 has at most three digits, so valueOf cannot overflow; the parsed
                        // value lies in 0..999.
                        percentage = Integer.valueOf(m.group(2));
                    }
                    // Valid percentages are 0..100
                    if (percentage != null && (percentage < 0 || percentage > 100)) {
                        return new ParseResult(
                                Status.ERROR,
                                MessageCode.INVALID_PERCENTAGE,
                                getNameStringId(),
                                previousGrapes,
                                s);
                    }
                    // The percentage stays null when the entry gives none, as in "Merlot".
                    newGrapes.add(new GrapePercentage(name, percentage));
                }
            }
            // Grape errors return the trimmed input; other parsers return the raw input.
            return createParseResult(previousGrapes, newGrapes);
        }
    }
    private static class RatingParser extends ValueParser {

        public RatingParser(int nameStringId) {
            super(nameStringId);
        }


        @Override
        public ParseResult parse(Object previousValue, String input) {
            final Float prevVal = (Float) previousValue;
            final String canonicalInput = input.trim();
            ParseResult result = null;
            try {
                Float newVal;
                if (isEmpty(canonicalInput)) {
                    newVal = null;
                } else {
                    newVal = Float.valueOf(canonicalInput);
                }
                // the input may not be a valid rating (0..5 in steps of 0.5),
                // must validate
                boolean valid;
                // A rating is valid when it is null, or within 0..5 with twice its value a whole
                // number. For 3.5, 7.0 equals (int) 7, so it is valid. For 3.3, 6.6 differs from
                // 6, so it is invalid. 5.5 fails the range test.
                if (newVal == null ||
                        (newVal >= 0 && newVal <= 5 && ((newVal * 2) == ((int) (newVal *2))))) {
                    valid = true;
                } else {
                    valid = false;
                }
                if (!valid) {
                    result = new ParseResult(
                            Status.ERROR,
                            MessageCode.INVALID_VALUE,
                            getNameStringId(),
                            prevVal,
                            input);
                } else {
                    result = createParseResult(prevVal, newVal);
                }
            } catch (NumberFormatException ex) {
                result = new ParseResult(
                        Status.ERROR,
                        MessageCode.INVALID_VALUE,
                        getNameStringId(),
                        prevVal,
                        input);
            }
            return result;
        }

    }
    private static class BooleanParser extends ValueParser {
        public BooleanParser(int nameStringId) {
            super(nameStringId);
        }

        @Override
        public ParseResult parse(Object previousValue, String originalInput) {
            final Boolean previousVal = (Boolean) previousValue;
            final String trimmedInput = originalInput.trim();
            Boolean newVal = null;
            // allow "true" and "false" as forms for entering booleans
            if (isEmpty(trimmedInput)) {
                newVal = null;
            } else if (trimmedInput.equalsIgnoreCase("true")) {
                newVal = true;
            } else if (trimmedInput.equalsIgnoreCase("false")) {
                newVal = false;
            } else {
                // original was unable to be parsed
                return new ParseResult(
                        Status.ERROR,
                        MessageCode.INVALID_VALUE,
                        getNameStringId(),
                        previousVal,
                        originalInput);
            }
            
            return createParseResult(previousVal, newVal);
        }
    }


    private static class DateParser extends ValueParser {

        WsDate mMinAllowedValue;
        WsDate mMaxAllowedValue;

        public DateParser(int nameStringId, WsDate minAllowedValue, WsDate maxAllowedValue) {
            super(nameStringId);
            this.mMinAllowedValue = minAllowedValue;
            this.mMaxAllowedValue = maxAllowedValue;
        }

        @Override
        public ParseResult parse(Object previousValue, String originalInput) {
            final WsDate previousVal = (WsDate) previousValue;
            final String trimmedInput = originalInput.trim();
            ParseResult result = null;
            try {
                WsDate newVal;
                if (isEmpty(trimmedInput)) {
                    newVal = null;
                } else {
                    // WsDate.parse reports unreadable text as a ParseException, which is caught
                    // below.
                    newVal = WsDate.parse(trimmedInput);
                }
                // A date is rejected only when before() places it earlier than the minimum or
                // after() places it later than the maximum. As in IntegerParser, this runs before
                // the equality check.
                if ((newVal != null && (
                        (mMinAllowedValue != null && newVal.before(mMinAllowedValue)) ||
                                (mMaxAllowedValue != null && newVal.after(mMaxAllowedValue))))) {
                    // A date out of range uses INVALID_DATE, not INVALID_VALUE.
                    result = new ParseResult(Status.ERROR, MessageCode.INVALID_DATE, getNameStringId(), previousValue, originalInput);
                } else {
                    result = createParseResult(previousVal, newVal);
                }
            } catch (ParseException e) {
                result = new ParseResult(Status.ERROR, MessageCode.INVALID_DATE, getNameStringId(), previousValue, originalInput);
            }
            return result;
        }
    }

    /**
     * Detail codes carried by a ParseResult. The parsers in this class emit INVALID_DATE,
     * INVALID_PERCENTAGE, INVALID_VALUE, TOO_MANY_VALUES and VALUE_ERASED.
     */
    public enum MessageCode {
        DUPLICATE_WINE_ID, DUPLICATE_WINE, EMPTY_WINE_ID, INVALID_DATE, INVALID_PERCENTAGE, INVALID_VALUE, INVALID_WINE_ID, MISMATCH_BETWEEN_ID_AND_IDCHECK, TOO_MANY_VALUES, TOO_FEW_COLUMNS, VALUE_ERASED;
    }
    
    public enum Status { ERROR, WARNING, NEW, CHANGE, UNCHANGED }
    
    /**
     * Outcome of one parse: a status, an optional detail code, the field's name id, and the
     * previous and new values. After an error, the new value is the input string rather than a
     * typed value.
     */
    public static class ParseResult {
        
        private Status mStatus;
        private MessageCode mMessageCode;
        
        private int mNameId;

        private Object mPreviousValue;
        private Object mNewValue;
        
        public ParseResult(Status status, MessageCode detailMessageCode) {
            // With no field attached, the name id is -1 and both values are null.
            this(status, detailMessageCode, -1, null, null);
        }

        public ParseResult(Status status, int nameId, Object previousValue, Object value) {
            // Results without a detail code leave the message code null, as UNCHANGED, NEW and
            // CHANGE do.
            this(status, null, nameId, previousValue, value);
        }
        
        public ParseResult(Status status,
                MessageCode detailMessageCode,
                int nameId, Object previousValue, Object value) {
            this.mStatus = status;
            this.mMessageCode = detailMessageCode;
            this.mNameId = nameId;
            this.mPreviousValue = previousValue;
            this.mNewValue = value;
        }

        public Status getStatus() {
            return mStatus;
        }

        public MessageCode getMessageCode() {
            return mMessageCode;
        }

        public Object getNewValue() {
            return mNewValue;
        }

        public Object getPreviousValue() {
            return mPreviousValue;
        }

        public int getNameId() {
            return mNameId;
        }

        /**
         * The status stays mutable, so callers can change it after parsing.
         */
        public void setStatus(Status status) {
            mStatus = status;
        }

        @Override
        public String toString() {
            return "ParseResult [mStatus=" + mStatus + ", mMessageCode=" + mMessageCode
                    + ", mPreviousValue=" + mPreviousValue + ", mNewValue=" + mNewValue
                    + ", mNameId=" + mNameId + "]";
        }

    }

}
