/*
 * Parses an XML question description into serializable objects: the question, its possible answers
 * with format limits and follow-up conditions, and an optional table of rows and columns. It also
 * stores a user's answers in a sparse array keyed by int and converts them to and from an answers
 * XML string. loadInfoRequest builds InfoReqData, whose constructor builds AnswerData,
 * AnswerFormatData, AnswerFollowUp and TableDefinition objects from child elements. The question
 * type decides which value class AnswerGiven holds under each key and which XML shape toXmlString
 * and fromXmlString use, so both must be given the same type. getFollowUps combines a filled
 * AnswerGiven with each answer's conditions to produce the ids of the survey bodies to go to next.
 */
package com.dalnolia.app.dao;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.dalnolia.util.XmlHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InfoReqOp {

	/**
	 * Answer value formats; the Type text of a Format element is matched against these names.
	 */
	public static enum AnswerFormatType {Character, Numeric, DateTime, Date;
		/**
		 * Matching ignores case, so "numeric" gives Numeric; unknown text gives null, and a null
		 * argument throws NullPointerException because equalsIgnoreCase is called on it.
		 */
		public static AnswerFormatType fromString(String value) {
			if (value.equalsIgnoreCase(Character.toString())) {
				return Character;
			}
			else if (value.equalsIgnoreCase(Numeric.toString())) {
				return Numeric;
			}
			else if (value.equalsIgnoreCase(DateTime.toString())) {
				return DateTime;
			}
			else if (value.equalsIgnoreCase(Date.toString())) {
				return Date;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * The type picks the answer value class used by AnswerGiven: AnswerUserData for the closed,
	 * checklist and open kinds, AnswerUserTableData for Table and ValueTable, and
	 * AnswerPictureData for Picture and Sketch.
	 */
	public static enum QuestionType {Table, ValueTable, OpenQuestion, ClosedQuestion, ClosedQuestionNoAnswers, CheckList, Picture, Sketch;
		/**
		 * Case-insensitive lookup, e.g. "closedquestion" gives ClosedQuestion; unrecognised text
		 * gives null, which leaves InfoReqData.mQType null.
		 */
		public static QuestionType fromString(String value) {
			if (value.equalsIgnoreCase(OpenQuestion.toString())) {
				return OpenQuestion;
			}
			else if (value.equalsIgnoreCase(Table.toString())) {
				return Table;
			}
			else if (value.equalsIgnoreCase(ValueTable.toString())) {
				return ValueTable;
			}
			else if (value.equalsIgnoreCase(ClosedQuestion.toString())) {
				return ClosedQuestion;
			}
			else if (value.equalsIgnoreCase(ClosedQuestionNoAnswers.toString())) {
				return ClosedQuestionNoAnswers;
			}
			else if (value.equalsIgnoreCase(CheckList.toString())) {
				return CheckList;
			}
			else if (value.equalsIgnoreCase(Picture.toString())) {
				return Picture;
			}
			else if (value.equalsIgnoreCase(Sketch.toString())) {
				return Sketch;
			}
			else {
				return null;
			}
		}
	}
	
	// ===========================================
	// STATIC FACTORY METHOD
	// ===========================================
	
	static public InfoReqData loadInfoRequest(final Element XML) {
		
		// A missing element yields null instead of an exception, so callers must check the result.
		if (XML != null) {
			return new InfoReqData(XML);
		} else {
			return null;
		}
	}
	
	// ===========================================
	// INNER STATIC CLASSES: InfoReqData, AnswerData, AnswerFollowUp, TableDefinition, TableDataColumn, TableDataRow, AnswerFormatData
	// ===========================================
	public static class InfoReqData implements Serializable {
		
		/**
		 * Parsed with valueOf, so unlike the other enums here the XML text must match a constant
		 * name exactly, including case.
		 */
		public static enum AllowMultipleSelectionType {OneChoice, OneChoiceOrNoChoice, SeveralChoices, SeveralChoicesOrNoChoice, AllValues, AllValuesOrNoValue}
		
		/**
		 * Constant names double as the XML tag names through toString, so renaming a constant
		 * changes which element is read.
		 */
		private static enum InfoReqElements {
			QuestionType,
			Question,
			AllowMultipleSelection,
			PossibleAnswers,
			TableDefinition,
			Answer
		}

		/**
		 * Stays null when the QuestionType element is absent or its text is not recognised.
		 */
		private QuestionType mQType;
		private String mQText;
		private AllowMultipleSelectionType mAllowMultipleAnswersType;
		/**
		 * Stays null when there is no PossibleAnswers element; otherwise filled in document order.
		 */
		private List<AnswerData> mPossibleAnswers = null;
		private TableDefinition mTableDefinition = null;
		
		public QuestionType getQType() {
			return mQType;
		}
		
		public String getQText() {
			return mQText;
		}
		
		public AllowMultipleSelectionType getAllowMultipleAnswersType() {
			return mAllowMultipleAnswersType;
		}
		
		public List<AnswerData> getPossibleAnswers() {
			return mPossibleAnswers;
		}
		
		/**
		 * Each child element is optional; a missing one leaves its field at the default declared
		 * above.
		 */
		private InfoReqData (final Element XML) {

			Element aChild;

			// type
			aChild = XmlHelper.getElement(InfoReqElements.QuestionType.toString(), XML);
			if (aChild != null) mQType = QuestionType.fromString(XmlHelper.getElementData(aChild));
			
			// text
			aChild = XmlHelper.getElement(InfoReqElements.Question.toString(), XML);
			if (aChild != null) mQText = XmlHelper.getElementData(aChild);

			// allow multiple answers
			aChild = XmlHelper.getElement(InfoReqElements.AllowMultipleSelection.toString(), XML);
			// valueOf throws IllegalArgumentException for unmatched text, which aborts
			// construction of the whole question.
			if (aChild != null) mAllowMultipleAnswersType = AllowMultipleSelectionType.valueOf(XmlHelper.getElementData(aChild));

			// possible answers
			aChild = XmlHelper.getElement(InfoReqElements.PossibleAnswers.toString(), XML);
			if (aChild != null) {
				NodeList aChildCollection = XmlHelper.getElements(InfoReqElements.Answer.toString(), aChild);
				if (aChildCollection != null) {
					int count = aChildCollection.getLength();
					mPossibleAnswers = new ArrayList<AnswerData>(count);
					for (int i=0; i<count; i++) {
						// The loop index becomes the answer's row id, so possible answers are
						// numbered 0 to count-1 in document order.
						mPossibleAnswers.add(new AnswerData((Element) aChildCollection.item(i), i));
					}
				}
			}
			
			// table definition
			aChild = XmlHelper.getElement(InfoReqElements.TableDefinition.toString(), XML);
			if (aChild != null) {
				// Built only when the XML has a TableDefinition element, so getTableDefinition
				// returns null for non-table questions.
				mTableDefinition = new TableDefinition(aChild);
			}
			
		}

		public TableDefinition getTableDefinition() {
			return mTableDefinition;
		}

		/**
		 * Collects the survey body ids the given answers lead to. For ClosedQuestion and CheckList
		 * each possible answer is located among the given answers by its text, and only chosen
		 * ones have their conditions checked. OpenQuestion checks the first possible answer
		 * against the first given answer. Any other type falls out of the switch and yields an
		 * empty list.
		 */
		public List<Long> getFollowUps(final AnswerGiven answer) {
			List<Long> result = new ArrayList<Long>();
			List<AnswerFollowUp> fup;
			int id;
			switch (mQType) {
			case ClosedQuestion: case CheckList:
				for (AnswerData ad : getPossibleAnswers()) {
					// getId returns the key of the stored answer whose text equals this option
					// ignoring case, or -1 when the option was not chosen.
					id = answer.getId(ad.getText());
					if (id == -1) {
						continue;
					}
					// The cast requires that answers for these question types are stored as
					// AnswerUserData.
					fup = ad.getFollowUp((AnswerUserData)answer.getAnswer(id));
					for (AnswerFollowUp afu : fup) {
						result.add(afu.mSurveyBodyId);
					}
				}
				break;
			case OpenQuestion:
				// An open question is modelled by its first possible answer, which carries the
				// format and the follow-up conditions.
				AnswerData ad = getPossibleAnswers().get(0);
				// Index 0 of a SparseArray holds its smallest key, since keys are kept in
				// ascending order.
				id = answer.getIdAt(0);
				if (id == -1) {
					break;
				}
				AnswerUserData aud = (AnswerUserData)answer.getAnswer(id);
				if (aud == null) {
					break;
				}
				fup = ad.getFollowUp(aud);
				for (AnswerFollowUp afu : fup) {
					result.add(afu.getSurveyBodyId());
				}
			}
			// Returned as an unmodifiable view so callers cannot add or remove ids.
			return Collections.unmodifiableList(result);
		}
	}
	
	/**
	 * One possible answer of a question, with an optional format, remark and picture settings, and
	 * the follow-up conditions that decide where the survey goes after it.
	 */
	public static class AnswerData implements Serializable {
		
		 public int getRowId() {
			return mRowId;
		}

		private static enum AnswerElements {
			Text,
			AllowRemark,
			Format,
			ExtKeyAnswer,
			NumberOfPictures,
			NextSurveyBody
		}
			
		private int mRowId = 0;
		private String mText = null;
		/**
		 * Boolean rather than boolean so that null can mark an absent AllowRemark element,
		 * distinct from false.
		 */
		private Boolean mAllowRemark = null;
		private String mExtKey = null;
		private Integer mNoOfPictures = null;
		private AnswerFormatData mFormatData = null;
		private List<AnswerFollowUp> mFollowUpData;
		
		private AnswerData(final Element XML, int rowId) {
			
			this.mRowId = rowId;
			
			Element aChild;
			
			// ext key
			aChild = XmlHelper.getElement(AnswerElements.ExtKeyAnswer.toString(), XML);
			if (aChild != null) mExtKey = XmlHelper.getElementData(aChild);
			
			// text
			aChild = XmlHelper.getElement(AnswerElements.Text.toString(), XML);
			if (aChild != null) mText = XmlHelper.getElementData(aChild);
			
			// allow remark
			aChild = XmlHelper.getElement(AnswerElements.AllowRemark.toString(), XML);
			// Only the text "yes", ignoring case, gives true; any other text gives false.
			if (aChild != null) mAllowRemark = XmlHelper.getElementData(aChild).equalsIgnoreCase("yes");
			
			// number of pictures
			aChild = XmlHelper.getElement(AnswerElements.NumberOfPictures.toString(), XML);
			// Integer.valueOf throws NumberFormatException when the text is not a whole number.
			if (aChild != null) mNoOfPictures = Integer.valueOf(XmlHelper.getElementData(aChild));
			
			// formatting data
			aChild = XmlHelper.getElement(AnswerElements.Format.toString(), XML);
			if (aChild != null) {
				mFormatData = new AnswerFormatData(aChild);
			}
			
			// Every NextSurveyBody child becomes one follow-up; when none are found an empty list
			// is set, so mFollowUpData is not null after construction and getFollowUp(userData)
			// can call size on it.
			NodeList aChildCollection = XmlHelper.getElements(AnswerElements.NextSurveyBody.toString(), XML);
			if (aChildCollection != null) {
				int count = aChildCollection.getLength();
				mFollowUpData = new ArrayList<AnswerFollowUp>(count);
				for (int i = 0; i < count; i++) {
					mFollowUpData.add(new AnswerFollowUp((Element) aChildCollection.item(i)));
				}
			} else {
				mFollowUpData = new ArrayList<AnswerFollowUp>(0);
			}
		}
		
		public String getText() {
			return mText;
		}
		
		public Boolean getAllowRemark() {
			return mAllowRemark;
		}
		
		public String getExtKey() {
			return mExtKey;
		}
		
		public Integer getNoOfPictures() {
			return mNoOfPictures;
		}
		
		public AnswerFormatData getFormat() {
			return mFormatData;
		}
		
		public List<AnswerFollowUp> getFollowUp() {
			return mFollowUpData;
		}
		
		/**
		 * Turns the user's raw strings into a value of the answer's format type and keeps every
		 * follow-up whose condition holds for that value. Conditions of kind always are kept
		 * before the format is looked at, so they match even when no answer text or format exists.
		 */
		private List<AnswerFollowUp> getFollowUp(final AnswerUserData userData) {
			
			ArrayList<AnswerFollowUp> result = new ArrayList<AnswerFollowUp>(mFollowUpData.size());
			if (mFollowUpData.size() == 0) {
				return result;
			}
			
			// These defaults stand in when there is no user data, no format, or the number cannot
			// be parsed, and the remaining conditions are then tested against them.
			String stringAnswer = "";
			// Double.MIN_VALUE is the smallest positive double, about 4.9E-324, so for example a
			// condition eqgt with value 0 compares as true against this default.
			Double numericAnswer = Double.MIN_VALUE;
			Date dateAnswer = DateOp.EMPTY_DATE;
			
			String[] answer = (userData != null)? userData.getUserData() : null;
			if (answer != null && this.getFormat() != null) {
				AnswerFormatType formatType = this.getFormat().getFormatType();
				switch (formatType) {
				case Character:
					// Only the first user string is used for text and date answers.
					stringAnswer = answer[0];
					break;
				case Date: case DateTime:
					dateAnswer = DateOp.getDateValue(answer[0]);
					break;
				case Numeric:
					DecimalFormat numericFormat = new DecimalFormat();
					// US symbols make the decimal separator a dot whatever the device locale is.
					DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
					numericFormat.setDecimalFormatSymbols(dfs);
					// answer[0] is the part before the separator and answer[1] the part after;
					// {"12","5"} becomes "12.5", while {"12",""} or a one-element array gives just
					// "12".
					StringBuffer numericStringAnswer = new StringBuffer(answer[0]);
					if (answer.length > 1) {
						if (answer[1] != null && answer[1].length() > 0) {
							numericStringAnswer.append(dfs.getDecimalSeparator());
							numericStringAnswer.append(answer[1]);
						}
					}
					try {
						// DecimalFormat.parse reads as far as it can, so "12.5x" gives 12.5, but
						// text that does not start with a number throws ParseException and the
						// default stays.
						numericAnswer = numericFormat.parse(numericStringAnswer.toString()).doubleValue();
					} catch (ParseException e) {
						// unparsable input keeps the default value
					}
					break;
				}
			}
				
			for (AnswerFollowUp afu:this.getFollowUp()) {
				if (afu.matchAlways()) {
					result.add(afu);
					continue;
				}
				
				// Without a format only the always conditions, handled above, can match.
				if (this.getFormat() == null) {
					continue;
				}
				
				switch (this.getFormat().getFormatType()) {
				case Character:
					if (afu.matchAnswer(stringAnswer)) {
						result.add(afu);
					}
					break;
				case Date: case DateTime:
					if (afu.matchAnswer(dateAnswer)) {
						result.add(afu);
					}
					break;
				case Numeric:
					if (afu.matchAnswer(numericAnswer)) {
						result.add(afu);
					}
					break;
				}
			}
			return result;
		}
	}
	/**
	 * information regarding follow up survey body id and condition that if met goes to that follow up survey body of the survey
	 */
	public static class AnswerFollowUp implements Serializable {
		/**
		 * Accepts either the operand name, ignoring case, or its position as a digit string, e.g.
		 * "BT" or "3" both give bt; anything else gives null.
		 */
		private enum OperandType {always, eqlt, eqgt, bt, eq, neq, in, nin;
			public static OperandType fromString(String value) {
				if (value.equalsIgnoreCase(always.toString()) || value.equals("0")) {
					return always;
				} else if (value.equalsIgnoreCase(eqlt.toString()) || value.equals("1")) {
					return eqlt;	
				} else if (value.equalsIgnoreCase(eqgt.toString()) || value.equals("2")) {
					return eqgt;	
				} else if (value.equalsIgnoreCase(bt.toString()) || value.equals("3")) {
					return bt;	
				} else if (value.equalsIgnoreCase(eq.toString()) || value.equals("4")) {
					return eq;	
				} else if (value.equalsIgnoreCase(neq.toString()) || value.equals("5")) {
					return neq;	
				} else if (value.equalsIgnoreCase(in.toString()) || value.equals("6")) {
					return in;	
				} else if (value.equalsIgnoreCase(nin.toString()) || value.equals("7")) {
					return nin;	
				} else
					return null;
			}
		}

		private enum AnswerFollowUpElements {
			Condition,
			Operand,
			Value,
			Value2,
			Id
		}

		/**
		 * Null when a Condition exists but its Operand child is missing or unrecognised.
		 */
		private OperandType mOperand;
		private String mValue;
		private String mValue2;
		private long mSurveyBodyId;

		long getSurveyBodyId() {
			return mSurveyBodyId;
		}
		
		/**
		 * A NextSurveyBody without a Condition child gets operand always, so it matches any
		 * answer.
		 */
		private AnswerFollowUp(final Element XML) {
			Element aChild;
			// condition
			aChild = XmlHelper.getElement(AnswerFollowUpElements.Condition.toString(), XML);
			if (aChild != null) { 
				Element bChild;
				// operand
				bChild = XmlHelper.getElement(AnswerFollowUpElements.Operand.toString(), aChild);
				if (bChild != null) mOperand = OperandType.fromString(XmlHelper.getElementData(bChild));
				// value
				bChild = XmlHelper.getElement(AnswerFollowUpElements.Value.toString(), aChild);
				if (bChild != null) mValue = XmlHelper.getElementData(bChild);
				// value2
				bChild = XmlHelper.getElement(AnswerFollowUpElements.Value2.toString(), aChild);
				if (bChild != null) mValue2 = XmlHelper.getElementData(bChild);
			} else {
				mOperand = OperandType.always;
			}
			// Id
			aChild = XmlHelper.getElement(AnswerFollowUpElements.Id.toString(), XML);
			// mSurveyBodyId stays 0 when the Id element is missing; non-numeric text makes
			// Long.parseLong throw NumberFormatException.
			if (aChild != null) mSurveyBodyId = Long.parseLong(XmlHelper.getElementData(aChild));
		}
		
		boolean matchAlways() {
			return OperandType.always == mOperand;
		}

		/**
		 * Text answers support only in and nin, a case-insensitive substring test of mValue inside
		 * the answer; e.g. answer "Red car" with value "CAR" matches in. Numeric and date operands
		 * return false here.
		 */
		boolean matchAnswer(final String answer) {
			boolean result = true;
			switch (mOperand) {
			case in:
				result = StringUtils.containsIgnoreCase(answer, mValue);
				break;
			case nin:
				result = !StringUtils.containsIgnoreCase(answer, mValue);
				break;
			case always:
				break;
			default:
				result = false;
			}
			return result;
		}
		
		/**
		 * Numeric comparisons use Double.compareTo with bounds parsed from mValue and mValue2 on
		 * each call; bt is inclusive at both ends, so with values 1 and 10 an answer of 10
		 * matches. in and nin return false here.
		 */
		boolean matchAnswer(final Double answer) {
			boolean result = true;
			switch (mOperand) {
			case bt:
				result = (answer.compareTo(Double.valueOf(mValue)) >= 0) && (answer.compareTo(Double.valueOf(mValue2)) <= 0);
				break;
			case eq:
				result = answer.compareTo(Double.valueOf(mValue)) == 0;
				break;
			case neq:
				result = answer.compareTo(Double.valueOf(mValue)) != 0;
				break;
			case eqgt:
				result = answer.compareTo(Double.valueOf(mValue)) >= 0;
				break;
			case eqlt:
				result = answer.compareTo(Double.valueOf(mValue)) <= 0;
				break;
			case always:
				break;
			default:
				result = false;
			}
			return result;
		}
		
		/**
		 * Same operators as the numeric version, with each bound converted by DateOp.getDateValue
		 * on every call; bt includes both end dates.
		 */
		boolean matchAnswer(final Date answer) {
			boolean result = true;
			switch (mOperand) {
			case bt:
				result = (answer.compareTo(DateOp.getDateValue(mValue)) >= 0) && (answer.compareTo(DateOp.getDateValue(mValue2)) <= 0);
				break;
			case eq:
				result = answer.compareTo(DateOp.getDateValue(mValue)) == 0;
				break;
			case neq:
				result = answer.compareTo(DateOp.getDateValue(mValue)) != 0;
				break;
			case eqgt:
				result = answer.compareTo(DateOp.getDateValue(mValue)) >= 0;
				break;
			case eqlt:
				result = answer.compareTo(DateOp.getDateValue(mValue)) <= 0;
				break;
			case always:
				break;
			default:
				result = false;
			}
			return result;
		}
		
	}
	
	/**
	 * Input limits for an answer or table column; which limits are read depends on the Type, so
	 * MaxLength exists only for Character and the decimal positions only for Numeric, while dates
	 * read none.
	 */
	public static class AnswerFormatData implements Serializable {
		
		private static enum AnswerFormatElements {
			Type,
			MaxLength,
			BeforeDecimalPositions,
			AfterDecimalPositions
		}

		private AnswerFormatType mFormatType;
		private Integer mMaxLength = null;
		private Integer mBeforeDecPos = null;
		private Integer mAfterDecPos = null;
		
		public AnswerFormatType getFormatType() {
			return mFormatType;
		}

		private AnswerFormatData(final Element XML) {
			
			Element aChild;
			
			aChild = XmlHelper.getElement(AnswerFormatElements.Type.toString(), XML);
			// The Type child is read unconditionally and then selects, through the switch, which
			// limit elements are looked at.
			mFormatType = AnswerFormatType.fromString(XmlHelper.getElementData(aChild));
			
			switch (mFormatType) {
			case Character:
				// maximum length
				aChild = XmlHelper.getElement(AnswerFormatElements.MaxLength.toString(), XML);
				if (aChild != null) mMaxLength = Integer.valueOf(XmlHelper.getElementData(aChild));
				break;
			// Both decimal limits are optional and independent; an absent one stays null.
			case Numeric:
				// maximum positions before decimal point
				aChild = XmlHelper.getElement(AnswerFormatElements.BeforeDecimalPositions.toString(), XML);
				if (aChild != null) mBeforeDecPos = Integer.valueOf(XmlHelper.getElementData(aChild));
				// maximum positions after decimal point
				aChild = XmlHelper.getElement(AnswerFormatElements.AfterDecimalPositions.toString(), XML);
				if (aChild != null) mAfterDecPos = Integer.valueOf(XmlHelper.getElementData(aChild));
			}
			
		}
		
		public Integer getMaxLength() {
			return mMaxLength;
		}
		
		public Integer getBeforeDecPos() {
			return mBeforeDecPos;
		}
		
		public Integer getAfterDecPos() {
			return mAfterDecPos;
		}
		
	}
	
	/**
	 * Rows and columns of a table question, each numbered by document position; fromXmlString
	 * combines those numbers into AnswerGiven keys.
	 */
	public static class TableDefinition implements Serializable {

		private static enum Elements {
			Row,
			Col
		}
		
		private List<TableDataRow> mTableRows = null;
		private List<TableDataColumn> mTableColumns = null;
		
		public List<TableDataColumn> getTableColumns() {
			return mTableColumns;
		}
				
		private TableDefinition (final Element XML) {
			
			// An absent collection leaves an empty list, so both lists are non-null after
			// construction.
			NodeList aChildCollection = XmlHelper.getElements(Elements.Row.toString(), XML);
			if (aChildCollection != null) {
				int count = aChildCollection.getLength();
				mTableRows = new ArrayList<TableDataRow>(count);
				for (int i=0; i<count; i++) {
					// The index i becomes the row id, so rows are numbered 0 to count-1.
					mTableRows.add(new TableDataRow((Element) aChildCollection.item(i), i));
				}
			} else {
				mTableRows = new ArrayList<TableDataRow>(0);
			}
			
			aChildCollection = XmlHelper.getElements(Elements.Col.toString(), XML);
			if (aChildCollection != null) {
				int count = aChildCollection.getLength();
				mTableColumns = new ArrayList<TableDataColumn>(count);
				for (int i=0; i<count; i++) {
					// The index i is passed as the column's id, matching the position used in the
					// key formula in fromXmlString.
					mTableColumns.add(new TableDataColumn((Element) aChildCollection.item(i), i));
				}
			} else {
				mTableColumns = new ArrayList<TableDataColumn>(0);
			}
			
		}

		public List<TableDataRow> getTableRows() {
			return mTableRows;
		}

	}
	
	/**
	 * One table row; its id is its position among the Row elements.
	 */
	public static class TableDataRow implements Serializable {
		public int getRowId() {
			return mRowId;
		}

		private static enum Elements {
			Text,
			ExtKey
		}

		private int mRowId = 0;
		private String mText = null;
		private String mExtKey = null;
		
		private TableDataRow(final Element XML, int rowId) {
			
			this.mRowId = rowId;
			
			Element aChild;
			
			aChild = XmlHelper.getElement(Elements.ExtKey.toString(), XML);
			if (aChild != null) mExtKey = XmlHelper.getElementData(aChild);
			
			aChild = XmlHelper.getElement(Elements.Text.toString(), XML);
			if (aChild != null) mText = XmlHelper.getElementData(aChild);
			
		}
		
		public String getText() {
			return mText;
		}
		
		public String getExtKey() {
			return mExtKey;
		}
	}
	
	/**
	 * One table column; getRowId returns the position among the Col elements, and the column can
	 * carry its own answer format.
	 */
	public static class TableDataColumn implements Serializable {
		
		public int getRowId() {
			return mRowId;
		}

		private static enum Elements {
			Text,
			Format,
			ExtKey
		}

		private int mRowId = 0;
		private String mText = null;
		private String mExtKey = null;
		private AnswerFormatData mFormatData = null;
		
		private TableDataColumn(final Element XML, int rowId) {
			
			this.mRowId = rowId;
			
			Element aChild;
			
			aChild = XmlHelper.getElement(Elements.ExtKey.toString(), XML);
			if (aChild != null) mExtKey = XmlHelper.getElementData(aChild);
			
			aChild = XmlHelper.getElement(Elements.Text.toString(), XML);
			if (aChild != null) mText = XmlHelper.getElementData(aChild);
			
			aChild = XmlHelper.getElement(Elements.Format.toString(), XML);
			if (aChild != null) {
				mFormatData = new AnswerFormatData(aChild);
			}
			
		}
		
		public String getText() {
			return mText;
		}

		public String getExtKey() {
			return mExtKey;
		}

		public AnswerFormatData getFormat() {
			return mFormatData;
		}
		
	}
	/**
	 * container class for user data he has already inserted
	 * for any questiontype has a sparse array of answers, those answers are uniquely identified by rowid offset
	 */
	public static class AnswerGiven implements Serializable {
		/**
		 * Transient because SparseArray is not Serializable; writeObject and readObject below
		 * store its entries by hand.
		 */
		transient SparseArray<Object> mRegisteredAnswer = null;
		
		/**
		 * Writes the default fields, then the entry count (-1 when the map is null), then each key
		 * followed by its value; every stored value must be Serializable or writeObject throws
		 * NotSerializableException.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			int size = (mRegisteredAnswer != null) ? mRegisteredAnswer.size() : -1;
			out.writeInt(size);
			for (int i = 0; i < size; i++) {
				out.writeInt(mRegisteredAnswer.keyAt(i));
				out.writeObject(mRegisteredAnswer.valueAt(i));
			}
		}
		
		/**
		 * Reads in exactly the order writeObject wrote; a count below zero restores a null map.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			int size = in.readInt();
			if (size < 0) {
				return;
			}
			mRegisteredAnswer = new SparseArray<Object>(size);
			for (int i = 0; i < size; i++) {
				int key = in.readInt();
				mRegisteredAnswer.put(key, in.readObject());
			}
		}
		
		/**
		 * size is only the initial capacity; the array grows as answers are added.
		 */
		public AnswerGiven(int size) {
			mRegisteredAnswer = new SparseArray<Object>(size);
		}
		
		public int size() {
			return mRegisteredAnswer.size();
		}
		
		/**
		 * put replaces any answer already stored under the same rowId.
		 */
		public <T> void putAnswer(int rowId, T object) {
			mRegisteredAnswer.put(rowId, object);
		}
		
		public void removeAnswer(int rowId) {
			mRegisteredAnswer.remove(rowId);
		}
		
		/**
		 * Every stored value is cast to AnswerUserTableData, so this is for table questions only;
		 * the comparison uses equals and is case-sensitive, unlike getIdForTable.
		 */
		public boolean containsRowAnswer(String rowText) {
			int size = mRegisteredAnswer.size();
			boolean retData = false;
			for(int i = 0; i < size; i++) {
				AnswerUserTableData userData = (AnswerUserTableData)mRegisteredAnswer.valueAt(i);
				if(userData.getRowText().equals(rowText)) {
					retData = true;
					break;
				}
			}
			
			return retData;
		}
		
		/**
		 * The unchecked cast lets the caller choose T, so a wrong type surfaces as
		 * ClassCastException where the result is assigned; a missing key gives null, and an
		 * exception from the lookup is printed and also gives null.
		 */
		public <T> T getAnswer(int rowId) {
			Object retData = null;
			try {
				retData = mRegisteredAnswer.get(rowId);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return (T)retData;
		}
		
		/**
		 * Output is wrapped in AnswerGiven and Answers elements; a null or empty map gives only
		 * the wrapper, and entries appear in ascending key order because keyAt walks the sorted
		 * keys.
		 */
		public String toXmlString(QuestionType type) {
			StringBuilder builder = new StringBuilder();
			
			builder.append("<AnswerGiven><Answers>");
			
			if(mRegisteredAnswer != null && mRegisteredAnswer.size() > 0) {
				switch(type)
				{
					// Checklist answers carry only the option text and its external key; no remark
					// is written.
					case CheckList:
					{
						int size = mRegisteredAnswer.size();
						for(int i = 0; i < size; i++) {
							AnswerUserData ansData = (AnswerUserData)getAnswer(mRegisteredAnswer.keyAt(i));
							if(ansData != null) {
								builder.append("<Answer>");
									builder.append("<SelectedOption>");
										builder.append(xmlText(ansData.getOriginalText()));
									builder.append("</SelectedOption>");
									
									builder.append("<ExtKeyAnswer>");
										builder.append(xmlText(ansData.getOriginalExtKey()));
									builder.append("</ExtKeyAnswer>");
								builder.append("</Answer>");
							}
						}
					}
					break;
					case ClosedQuestion:
					{
						int size = mRegisteredAnswer.size();
						for(int i = 0; i < size; i++) {
							AnswerUserData ansData = (AnswerUserData)getAnswer(mRegisteredAnswer.keyAt(i));
							if(ansData != null) {
								builder.append("<Answer>");
									builder.append("<SelectedOption>");
										builder.append(xmlText(ansData.getOriginalText()));
									builder.append("</SelectedOption>");
									
									builder.append("<ExtKeyAnswer>");
										builder.append(xmlText(ansData.getOriginalExtKey()));
									builder.append("</ExtKeyAnswer>");
									
									// Two user strings become BeforeComma and AfterComma children,
									// with an empty part written as a self-closing tag, e.g.
									// {"3","75"} gives BeforeComma 3 and AfterComma 75. One string
									// is written escaped directly inside AddedRemark, which
									// fromXmlString reads back as a single value.
									if(ansData.getUserData() != null) {
										builder.append("<AddedRemark>");
										if(ansData.getUserData().length > 1) {
											if(!StringUtils.isEmpty(ansData.getUserData()[0])) {
												builder.append("<BeforeComma>");
													builder.append(xmlText(ansData.getUserData()[0]));
												builder.append("</BeforeComma>");
											}
											else
												builder.append("<BeforeComma/>");
											
											if(!StringUtils.isEmpty(ansData.getUserData()[1])) {
												builder.append("<AfterComma>");
													builder.append(xmlText(ansData.getUserData()[1]));
												builder.append("</AfterComma>");
											}
											else {
												builder.append("<AfterComma/>");
											}
										}
										else  {
											if(ansData.getUserData().length > 0 && !StringUtils.isEmpty(ansData.getUserData()[0]))
												builder.append(TextUtils.htmlEncode(ansData.getUserData()[0]));
										}
										
										builder.append("</AddedRemark>");
									}
								builder.append("</Answer>");
							}
						}
					}
					break;
					case OpenQuestion:
					{
						// Only the entry with the smallest key is written, as an open question
						// holds one answer.
						AnswerUserData ansData = (AnswerUserData)getAnswer(mRegisteredAnswer.keyAt(0));
						if(ansData != null && ansData.getUserData() != null) {
							builder.append("<Answer>");
							// Here the value parts sit directly inside Answer rather than in an
							// AddedRemark, and fromXmlString looks for BeforeComma and AfterComma
							// directly under Answer to match.
							if(ansData.getUserData().length > 1) {
								if(!StringUtils.isEmpty(ansData.getUserData()[0])) {
									builder.append("<BeforeComma>");
										builder.append(xmlText(ansData.getUserData()[0]));
									builder.append("</BeforeComma>");
								}
								else
									builder.append("<BeforeComma/>");
								
								if(!StringUtils.isEmpty(ansData.getUserData()[1])) {
									builder.append("<AfterComma>");
										builder.append(xmlText(ansData.getUserData()[1]));
									builder.append("</AfterComma>");
								}
								else {
									builder.append("<AfterComma/>");
								}
							}
							else  {
								if(ansData.getUserData().length > 0 && !StringUtils.isEmpty(ansData.getUserData()[0]))
									builder.append(TextUtils.htmlEncode(ansData.getUserData()[0]));
							}
								builder.append("<ExtKeyAnswer>");
									builder.append(xmlText(ansData.getOriginalExtKey()));
								builder.append("</ExtKeyAnswer>");
							builder.append("</Answer>");
						}
					}
					break;
					// Table answers record both the row and the column by text and external key,
					// plus the same optional remark shape as closed questions.
					case ValueTable:
					case Table:
					{
						int size = mRegisteredAnswer.size();
						for(int i = 0; i < size; i++) {
							AnswerUserTableData ansData = (AnswerUserTableData)getAnswer(mRegisteredAnswer.keyAt(i));
							if(ansData != null) {
								builder.append("<Answer>");
									builder.append("<SelectedRow>");
										builder.append(xmlText(ansData.getRowText()));
									builder.append("</SelectedRow>");
									
									builder.append("<ExtKeyRow>");
										builder.append(xmlText(ansData.getRowExtKey()));
									builder.append("</ExtKeyRow>");
									
									builder.append("<SelectedColumn>");
										builder.append(xmlText(ansData.getColumnText()));
									builder.append("</SelectedColumn>");
									
									builder.append("<ExtKeyColumn>");
										builder.append(xmlText(ansData.getColumnExtKey()));
									builder.append("</ExtKeyColumn>");
									
									if(ansData.getUserData() != null) {
										builder.append("<AddedRemark>");
										
										if(ansData.getUserData().length > 1) {
											if(!StringUtils.isEmpty(ansData.getUserData()[0])) {
												builder.append("<BeforeComma>");
													builder.append(xmlText(ansData.getUserData()[0]));
												builder.append("</BeforeComma>");
											}
											else
												builder.append("<BeforeComma/>");
											
											if(!StringUtils.isEmpty(ansData.getUserData()[1])) {
												builder.append("<AfterComma>");
													builder.append(xmlText(ansData.getUserData()[1]));
												builder.append("</AfterComma>");
											}
											else {
												builder.append("<AfterComma/>");
											}
										}
										else  {
											if(ansData.getUserData().length > 0 && !StringUtils.isEmpty(ansData.getUserData()[0]))
												builder.append(TextUtils.htmlEncode(ansData.getUserData()[0]));
										}
											
										builder.append("</AddedRemark>");
									}
								builder.append("</Answer>");
							}
						}
					}
					break;
					case ClosedQuestionNoAnswers:
					{
						int size = mRegisteredAnswer.size();
						for(int i = 0; i < size; i++) {
							AnswerUserData ansData = (AnswerUserData)getAnswer(mRegisteredAnswer.keyAt(i));
							if(ansData != null) {
								builder.append("<Answer>");
									builder.append("<SelectedOption>");
										builder.append(xmlText(ansData.getOriginalText()));
									builder.append("</SelectedOption>");
									
									builder.append("<ExtKeyAnswer>");
										builder.append(xmlText(ansData.getOriginalExtKey()));
									builder.append("</ExtKeyAnswer>");
								builder.append("</Answer>");
							}
						}
					}
					break;
					// Entries lacking either a date or picture bytes are skipped; the bytes are
					// Base64 encoded with NO_WRAP so the text has no line breaks.
					case Picture:
					{
						int size = mRegisteredAnswer.size();
						for(int i = 0; i < size; i++) {
							AnswerPictureData ansData = (AnswerPictureData)getAnswer(mRegisteredAnswer.keyAt(i));
							if(ansData != null && ansData.getPicDate() != null && ansData.getPicture() != null) {
								builder.append("<Answer>");
									builder.append("<Picture>");
										builder.append(Base64.encodeToString(ansData.getPicture(), Base64.NO_WRAP));
									builder.append("</Picture>");
									
									builder.append("<PictureDate>");
										builder.append(DateOp.toXmlString(ansData.getPicDate()));
									builder.append("</PictureDate>");
									
									builder.append("<ExtKeyAnswer>");
										builder.append(xmlText(ansData.getOriginalExtKey()));
									builder.append("</ExtKeyAnswer>");
								builder.append("</Answer>");
							}
						}
					}
					break;
					// A sketch writes only the first entry's bytes, with no date and an empty
					// ExtKeyAnswer.
					case Sketch:
					{
						AnswerPictureData ansData = (AnswerPictureData)getAnswer(mRegisteredAnswer.keyAt(0));
						if(ansData != null && ansData.getPicture() != null) {
							builder.append("<Answer>");
							builder.append("<Sketch>");
								builder.append(Base64.encodeToString(ansData.getPicture(), Base64.NO_WRAP));
							builder.append("</Sketch>");
							builder.append("<ExtKeyAnswer/>");
							builder.append("</Answer>");
						}
					}
					break;
				}
			}
			
			builder.append("</Answers></AnswerGiven>");
			return builder.toString();
		}
		
		/**
		 * Rebuilds an AnswerGiven from toXmlString output, creating one value object per Answer
		 * element according to reqData's question type. Keys are the element position i, except
		 * for tables, where the key is computed from row and column ids. Any exception during
		 * parsing or building makes the whole result null rather than partially filled.
		 */
		public static AnswerGiven fromXmlString(InfoReqData reqData, String value) {
			AnswerGiven retData = null;
			try {
				//load xml string to element
				Element element = XmlHelper.parseXml(value).getDocumentElement();
				//find answer element holder
				NodeList list = XmlHelper.getElements("Answer", element);
				retData = new AnswerGiven(list.getLength());
				
				//go through answers
				if(list != null && list.getLength() > 0) {
					
					Element subElement = null;
					for(int i = 0; i < list.getLength(); i++) {
						subElement = (Element)list.item(i);
						
						// The question type must be the one used when the XML was written, since
						// each case looks for different child elements.
						switch(reqData.getQType()) {
							case CheckList:
							case ClosedQuestion:
							{
								//find ext key
								AnswerUserData answerUserData = new AnswerUserData();
								Element elem = XmlHelper.getElement("ExtKeyAnswer", subElement);
								
								if(elem != null) {
									answerUserData.setOriginalExtKey(XmlHelper.getElementData(elem));
								}
								
								//find selected option
								elem = XmlHelper.getElement("SelectedOption", subElement);
								if(elem != null) {
									answerUserData.setOriginalText(XmlHelper.getElementData(elem));
								}
								
								//find added remark
								elem = XmlHelper.getElement("AddedRemark", subElement);
								if(elem != null) {
									Element beforeCamma = XmlHelper.getElement("BeforeComma", elem);
									String beforeCammaText = null;
									if(beforeCamma != null)
										beforeCammaText = XmlHelper.getElementData(beforeCamma);
									
									Element afterCamma = XmlHelper.getElement("AfterComma", elem);
									String afterCammaText = null;
									if(afterCamma != null)
										afterCammaText = XmlHelper.getElementData(afterCamma);
									
									// When neither part element exists the whole AddedRemark text
									// becomes one value; otherwise two values are stored, with a
									// missing part as null.
									if(beforeCammaText == null && afterCammaText == null)
										answerUserData.setUserData(XmlHelper.getElementData(elem));
									else
		 								answerUserData.setUserData(beforeCammaText, afterCammaText);
								}
								
								//insert into array
								retData.putAnswer(i, answerUserData);
							}
							break;
							case OpenQuestion:
							{
								//find ext key
								AnswerUserData answerUserData = new AnswerUserData();
								Element elem = XmlHelper.getElement("ExtKeyAnswer", subElement);
								
								if(elem != null) {
									answerUserData.setOriginalExtKey(XmlHelper.getElementData(elem));
								}
								
								//find the answer value
								Element beforeCamma = XmlHelper.getElement("BeforeComma", subElement);
								String beforeCammaText = null;
								if(beforeCamma != null)
									beforeCammaText = XmlHelper.getElementData(beforeCamma);
								
								Element afterCamma = XmlHelper.getElement("AfterComma", subElement);
								String afterCammaText = null;
								if(afterCamma != null)
									afterCammaText = XmlHelper.getElementData(afterCamma);
								
								// Mirrors toXmlString: no part elements means the answer was
								// written as a single value inside Answer.
								if(beforeCammaText == null && afterCammaText == null)
									answerUserData.setUserData(XmlHelper.getElementData(subElement));
								else
	 								answerUserData.setUserData(beforeCammaText, afterCammaText);
								
								//insert into array
								retData.putAnswer(i, answerUserData);
							}
							break;
							case ValueTable:
							case Table:
							{
								AnswerUserTableData answerUserData = new AnswerUserTableData();
								//find selected row
								Element elem = XmlHelper.getElement("SelectedRow", subElement);
								if(elem != null) {
									answerUserData.setRowText(XmlHelper.getElementData(elem));
								}
								
								//find ext key for row
								elem = XmlHelper.getElement("ExtKeyRow", subElement);
								if(elem != null) {
									answerUserData.setRowExtKey(XmlHelper.getElementData(elem));
								}
								
								//find selected column
								elem = XmlHelper.getElement("SelectedColumn", subElement);
								if(elem != null) {
									answerUserData.setColumnText(XmlHelper.getElementData(elem));
								}
								
								//find ext key for column
								elem = XmlHelper.getElement("ExtKeyColumn", subElement);
								if(elem != null) {
									answerUserData.setColumnExtKey(XmlHelper.getElementData(elem));
								}
								
								//find added remark
								elem = XmlHelper.getElement("AddedRemark", subElement);
								if(elem != null) {
									Element beforeCamma = XmlHelper.getElement("BeforeComma", elem);
									String beforeCammaText = null;
									if(beforeCamma != null)
										beforeCammaText = XmlHelper.getElementData(beforeCamma);
									
									Element afterCamma = XmlHelper.getElement("AfterComma", elem);
									String afterCammaText = null;
									if(afterCamma != null)
										afterCammaText = XmlHelper.getElementData(afterCamma);
									
									if(beforeCammaText == null && afterCammaText == null)
										answerUserData.setUserData(XmlHelper.getElementData(elem));
									else
		 								answerUserData.setUserData(beforeCammaText, afterCammaText);
								}
								
								//find rows and columns from the table definition
								TableDefinition definitionData = reqData.getTableDefinition();
								List<TableDataColumn> tableCols = definitionData.getTableColumns();
								
								//get row index value
								int rowIdx = 0;
								// All rows are scanned without stopping, so the last row whose
								// text matches wins; no match leaves index 0.
								for(TableDataRow row : definitionData.getTableRows()) {
									if(row.getText().equals(answerUserData.getRowText())) {
										rowIdx = row.getRowId();
									}
								}
								
								//get column index value
								int colIdx = 0;
								for(TableDataColumn col : tableCols) {
									if(col.getText().equals(answerUserData.getColumnText())) {
										colIdx = col.getRowId();
									}
								}
								
								// The key is row id times the column count plus the column id,
								// e.g. with 4 columns row 2 column 1 gives 2*4+1 = 9, giving each
								// cell its own key.
								retData.putAnswer((rowIdx * tableCols.size()) + colIdx, answerUserData);
							}
							break;
							case ClosedQuestionNoAnswers:
							{
								//find ext key
								AnswerUserData answerUserData = new AnswerUserData();
								Element elem = XmlHelper.getElement("ExtKeyAnswer", subElement);
								
								if(elem != null) {
									answerUserData.setOriginalExtKey(XmlHelper.getElementData(elem));
								}
								
								//find selected option
								elem = XmlHelper.getElement("SelectedOption", subElement);
								if(elem != null) {
									answerUserData.setOriginalText(XmlHelper.getElementData(elem));
								}
								
								//insert into array
								retData.putAnswer(i, answerUserData);
							}
							break;
							case Picture:
							case Sketch:
							{
								// Every restored picture gets row id 1; the map key i is what
								// tells entries apart.
								AnswerPictureData answerPictureData = new AnswerPictureData(1);
								//find original ext key
								Element elem = XmlHelper.getElement("ExtKeyAnswer", subElement);
								if(elem != null) {
									answerPictureData.setOriginalExtKey(XmlHelper.getElementData(elem));
								}
								
								//find picture date
								elem = XmlHelper.getElement("PictureDate", subElement);
								if(elem != null) {
									answerPictureData.setPicDate(DateOp.getDateValue(XmlHelper.getElementData(elem)));
								}
								
								//find picture 
								elem = XmlHelper.getElement("Picture", subElement);
								// Base64.decode throws IllegalArgumentException on bad input; it
								// is caught, the picture stays null, and toXmlString will then
								// skip the entry.
								if(elem != null) {
									try {
										answerPictureData.setPicture(Base64.decode(XmlHelper.getElementData(elem), Base64.NO_WRAP));
									}
									catch(Exception e) {
										// invalid picture data is ignored
									}
								}
								
								//find sketch
								elem = XmlHelper.getElement("Sketch", subElement);
								// Sketch data is stored in the same picture field and is read
								// after Picture, so it wins when both elements are present.
								if(elem != null) {
									try {
										answerPictureData.setPicture(Base64.decode(XmlHelper.getElementData(elem), Base64.NO_WRAP));
									}
									catch(Exception e) {
										// invalid sketch data is ignored
									}
								}
								
								//insert into array
								retData.putAnswer(i, answerPictureData);
							}
								break;
						}
					}
					
				}
			}
			catch(Exception e) {
				// a failed parse yields no answers at all
				retData = null;
			}
			
			return retData;
		}
		
		/**
		 * Returns the key of the first stored answer, in key order, whose original text equals
		 * answerText ignoring case, or -1; every value is cast to AnswerUserData.
		 * StringUtils.equalsIgnoreCase treats two nulls as equal.
		 */
		public int getId(String answerText) {
			int id = -1;
			int size = mRegisteredAnswer.size();
			AnswerUserData userData = null;
			for(int i = 0; i < size; i++) {
				userData = (AnswerUserData)getAnswer(mRegisteredAnswer.keyAt(i));
				if(userData != null) {
					if(StringUtils.equalsIgnoreCase(answerText, userData.getOriginalText())) {
						id = mRegisteredAnswer.keyAt(i);
						break;
					}
				}
			}
			
			return id;
		}
		
		/**
		 * Both the row text and the column text must match, ignoring case, for an entry's key to
		 * be returned; otherwise -1.
		 */
		public int getIdForTable(String rowText, String columnText) {
			int id = -1;
			int size = mRegisteredAnswer.size();
			AnswerUserTableData userData = null;
			for(int i = 0; i < size; i++) {
				userData = (AnswerUserTableData)getAnswer(mRegisteredAnswer.keyAt(i));
				if(userData != null) {
					if(StringUtils.equalsIgnoreCase(rowText, userData.getRowText()) && StringUtils.equalsIgnoreCase(columnText, userData.getColumnText())) {
						id = mRegisteredAnswer.keyAt(i);
						break;
					}
				}
			}
			
			return id;
		}
		
		/**
		 * position is an index into the sorted keys, not a key; out-of-range positions return -1,
		 * including any position on an empty map.
		 */
		public int getIdAt(int position) {
			int id = -1;
			if(position >= 0 && position < mRegisteredAnswer.size())
			{
				id = mRegisteredAnswer.keyAt(position);
			}
			
			return id;
		}
		
		/**
		 * TextUtils.htmlEncode escapes characters such as ampersand and angle brackets so user
		 * text cannot break the XML; null passes through as null.
		 */
		private static String xmlText(String value) {
			return (value != null) ? TextUtils.htmlEncode(value) : null;
		}
		
		/**
		 * The answers form for no answers, using a self-closing Answers element.
		 */
		static public final String getXmlEmptyAnswer() {
			return "<AnswerGiven><Answers/></AnswerGiven>";
		}
		
	}

	
	/**
	 * A chosen option's text and external key plus the strings the user typed; toXmlString and
	 * getFollowUp treat a two-element mUserData as the parts before and after a decimal separator.
	 */
	public static class AnswerUserData implements Serializable {
		private static final long serialVersionUID = 1L;
		String mText, mExtKey;
		String[] mUserData;
		
		public String getOriginalText() {
			return mText;
		}
		
		public void setOriginalText(String text) {
			this.mText = text;
		}
		
		public String getOriginalExtKey() {
			return mExtKey;
		}
		
		public void setOriginalExtKey(String extKey) {
			this.mExtKey = extKey;
		}
		
		public String[] getUserData() {
			return mUserData;
		}
		
		/**
		 * Varargs stores the given array itself: setUserData("x") gives a one-element array and
		 * setUserData(a, b) a two-element one, which decides the XML shape written later.
		 */
		public void setUserData(String... userData) {
			this.mUserData = userData;
		}
	}
	
	/**
	 * A table cell answer identified by its row and column text and keys, with the same one- or
	 * two-part user strings as AnswerUserData.
	 */
	public static class AnswerUserTableData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		String mRowText, mRowExtKey, mColumnText, mColumnExtKey;
		String[] mUserData;
		
		public String getRowText() {
			return mRowText;
		}
		
		public void setRowText(String rowText) {
			this.mRowText = rowText;
		}
		
		public String getRowExtKey() {
			return mRowExtKey;
		}
		
		public void setRowExtKey(String rowExtKey) {
			this.mRowExtKey = rowExtKey;
		}
		
		public String getColumnText() {
			return mColumnText;
		}
		
		public void setColumnText(String columnText) {
			this.mColumnText = columnText;
		}
		
		public String getColumnExtKey() {
			return mColumnExtKey;
		}
		public void setColumnExtKey(String columnExtKey) {
			this.mColumnExtKey = columnExtKey;
		}
		
		public String[] getUserData() {
			return mUserData;
		}
		
		public void setUserData(String... userData) {
			this.mUserData = userData;
		}
	}
	
	/**
	 * A picture or sketch answer; mRowId is -1 unless a constructor with a row id is used.
	 */
	public static class AnswerPictureData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		int mRowId = -1;
		Date mPicDate;
		String mExtKey;
		byte[] mPicture;
		
		public AnswerPictureData() {}
		
		public AnswerPictureData(int rowId) {
			this.mRowId = rowId;
		}
		
		public AnswerPictureData(int rowId, String origExtKey) {
			this.mRowId = rowId;
			this.mExtKey = origExtKey;
		}
 		
		public int getRowId() {
			return mRowId;
		}
		
		public byte[] getPicture() {
			return mPicture;
		}
		
		public void setPicture(byte[] picture) {
			this.mPicture = picture;
		}
		
		public Date getPicDate() {
			return mPicDate;
		}
		
		public void setPicDate(Date date) {
			this.mPicDate = date;
		}
		
		public String getOriginalExtKey() {
			return mExtKey;
		}
		
		public void setOriginalExtKey(String origExtKey) {
			this.mExtKey = origExtKey;
		}
	}
}
