/*
 * Builds a bid project's question-and-answer list. beforeBindData loads the user's own questions
 * and the project's answer-question records, then groups the visible entries into question cards
 * and reply cards. It creates one "question"+n slot panel per card and opens an online-question
 * form in each slot. Reply cards take slots 0 to replies-1, and question cards follow them. It
 * then writes slot indexes, times and descriptions to the page cache as comma-ended strings, which
 * the search listener added in initialize reads back to hide slots. afterBindData starts a
 * progress bar whose state onProgress reads from two other cache keys.
 */
package kd.scm.ten.formplugin.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Form plugin that renders the question and reply cards, filters them on the client's search, and
 * reports progress through the progress listener callback.
 */
public class TenQuestionListEdit extends AbstractFormPlugin implements IBillPlugin, ProgresssListener {

	/**
	 * Page cache keys written only at the end of beforeBindData and read on each search click.
	 * Each value is a comma-ended list such as "0,3,". The id keys hold card slot indexes, not
	 * entity ids.
	 */
	private static final String My_QUESTION_DESCRIPTION = "myquestiondescription";
	private static final String SPECIAL_QUESTION = "specialquestion";
	private static final String My_QUESTION_ID = "myquestionid";
	private static final String OTHER_QUESTION_ID = "otherquestionid";
	private static final String QUESTION_TIME = "questiontime";

	@Override
	public void initialize() {
		super.initialize();
		// The init listener below rebuilds two common filter columns of this container as optional
		// enum columns with fixed values that the search listener compares against.
		FilterContainer control = (FilterContainer) this.getView().getControl("filtercontainerap");
		control.setBillFormId("ten_onlie_answer_question");
		control.addFilterContainerInitListener(new FilterContainerInitListener() {
			@Override
			public void filterContainerInit(FilterContainerInitEvent args) {
				List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
				for (FilterColumn filterColumnItem : commonFilterColumns) {
					// "quesperson" gets the values "10000" and "20000". The search listener reads
					// "10000" as "hide other questions" and "20000" as "hide my questions".
					if("quesperson".equals(filterColumnItem.getFieldName())) {
						List<ComboItem> quesPersonCombos = new ArrayList<>();
						ComboItem myQuestion = new ComboItem();
						myQuestion.setId("my");
						myQuestion.setCaption(new LocaleString(ResManager.loadKDString("我的提问", "TenQuestionListEdit_0", "scm-ten-formplugin")));
						myQuestion.setValue(String.valueOf(10000));
						quesPersonCombos.add(myQuestion);
						ComboItem otherQuestion = new ComboItem();
						otherQuestion.setId("other");
						otherQuestion.setCaption(new LocaleString(ResManager.loadKDString("其它提问", "TenQuestionListEdit_1", "scm-ten-formplugin")));
						otherQuestion.setValue(String.valueOf(20000));
						quesPersonCombos.add(otherQuestion);
						((CommonFilterColumn)filterColumnItem).setComboItems(quesPersonCombos);
						filterColumnItem.setType("enum");
						((CommonFilterColumn)filterColumnItem).setMustInput(false);
					} else if("answerstatus".equals(filterColumnItem.getFieldName())) {
						List<ComboItem> answerStatusCombos = new ArrayList<>();
						ComboItem answerQues = new ComboItem();
						answerQues.setId("answerQues");
						answerQues.setCaption(new LocaleString(ResManager.loadKDString("已回复","TenQuestionListEdit_2","scm-ten-formplugin")));
						answerQues.setValue("true");
						answerStatusCombos.add(answerQues);
						ComboItem unanswerQues = new ComboItem();
						unanswerQues.setId("unanswerQues");
						unanswerQues.setCaption(new LocaleString(ResManager.loadKDString("未回复","TenQuestionListEdit_3","scm-ten-formplugin")));
						unanswerQues.setValue("false");
						answerStatusCombos.add(unanswerQues);
						((CommonFilterColumn)filterColumnItem).setComboItems(answerStatusCombos);
						filterColumnItem.setType("enum");
						((CommonFilterColumn)filterColumnItem).setMustInput(false);
					}
				}
			}
		});
		/*在此处监听筛选容器搜索事件*/
		IPageCache pageCache = this.getPageCache();
		// The cache and view are captured before the lambda so that the listener works on this
		// form's cache and view when a search is clicked.
		IFormView view = this.getView();
		control.addSearchClickListener(searchClickEvent->{
			FilterContainerSearchClickArgs filterContainerSearchClickArgs = new FilterContainerSearchClickArgs(searchClickEvent);
			FilterParameter filterParameter = filterContainerSearchClickArgs.getFilterParameter();
			//快速过滤值
			List<QFilter> fastFilterValues = filterContainerSearchClickArgs.getFastQFilters();
			Iterator<QFilter> fastFilterIterator = fastFilterValues.iterator();
			//高级面板筛选值
			List<QFilter> qFilters = filterParameter.getQFilters();
			Iterator<QFilter> filterIterator = qFilters.iterator();
			//我的提问id
			String myQuesIDStr = pageCache.get(My_QUESTION_ID);
			// The empty check drops empty pieces. An empty cache value splits to one empty
			// element, and "3,5," splits to "3" and "5" because Java drops trailing empty strings.
			String[] myQuesID = myQuesIDStr.trim().split(",");
			ArrayList<String> myQuesIDList = new ArrayList<>();
			for (int i = 0; i < myQuesID.length; i++) {
				if(myQuesID[i]!=null && !myQuesID[i].isEmpty()) {
					myQuesIDList.add(myQuesID[i]);
				}
			}
			//其他提问id
			String otherQuesIDStr = pageCache.get(OTHER_QUESTION_ID);
			String[] otherQuesID = otherQuesIDStr.trim().split(",");
			ArrayList<String> otherQuesIDList = new ArrayList<>();
			for (int i = 0; i < otherQuesID.length; i++) {
				if(otherQuesID[i]!=null && !otherQuesID[i].isEmpty()) {
					otherQuesIDList.add(otherQuesID[i]);
				}
			}
			//全部提问id
			int count = myQuesIDList.size()+otherQuesIDList.size();
			//先展示全部提问
			for (int i = 0; i < count; i++) {
				view.setVisible(Boolean.TRUE,new String[]{"question"+i});
			}
			//特殊提问id
			String specialQuesStr = pageCache.get(SPECIAL_QUESTION);
			String[] specialQues = specialQuesStr.trim().split(",");
			List<String> specialQuesList = new ArrayList<>();
			for (int i = 0; i < specialQues.length; i++) {
				if(specialQues[i]!=null && !specialQues[i].isEmpty()) {
					specialQuesList.add(specialQues[i]);
				}
			}

			//遍历快速过滤值
			while(fastFilterIterator.hasNext()) {
				QFilter qfilter = fastFilterIterator.next();
				String property = qfilter.getProperty();
				Object value = qfilter.getValue();
				//问题描述
				String quesDescription = pageCache.get(My_QUESTION_DESCRIPTION);
				if(!quesDescription.isEmpty()) {
					String[] quesDescriptionArr = quesDescription.split(",");
					// Only the fast filter with property "1" is matched against descriptions;
					// other fast filters are ignored.
					if("1".equals(property)) {
						for (int i = 0; i < quesDescriptionArr.length; i++) {
							String quesDescriptionStr = quesDescriptionArr[i];
							// Question slots follow the reply slots, so the i-th entry belongs to this slot.
							String slotIndex = String.valueOf(count - quesDescriptionArr.length + i);
							// With 2 reply slots and 3 question cards, count is 5 and there are
							// three entries, so i=0 maps to slot "2". The entry "price2" loses the
							// index's length and becomes "price". The slot stays visible only if
							// that text contains the filter value taken from its character at
							// index 20 onward.
							if(!quesDescriptionStr.substring(0,quesDescriptionStr.length()-slotIndex.length()).contains(value.toString().substring(20))) {
								view.setVisible(Boolean.FALSE,new String[]{"question"+slotIndex});
							}
						}
					}
				}
			}
			//遍历高级面板筛选值
			while(filterIterator.hasNext()) {
				QFilter qfilter = filterIterator.next();
				String property = qfilter.getProperty();
				if("quesperson".equals(property)) {
					Object value = qfilter.getValue();
					// "10000" hides every slot in the other list, which includes all reply slots.
					// "20000" hides the slots in the my list.
					if("10000".equals(value)) {
						for (int i = 0; i < otherQuesIDList.size(); i++) {
							view.setVisible(Boolean.FALSE,new String[]{"question"+otherQuesIDList.get(i)});
						}
					} else if("20000".equals(value)) {
						for (int i = 0; i < myQuesIDList.size(); i++) {
							view.setVisible(Boolean.FALSE,new String[]{"question"+myQuesIDList.get(i)});
						}
					}
				}
				if("answerstatus".equals(property)) {
					Object value = qfilter.getValue();
					// Special slots are question cards whose entries all had their answers left
					// out. "true" hides them, and "false" hides every non-special slot, which
					// includes all reply slots, since those are never listed as special.
					if("true".equals(value)) {
						for (int i = 0; i < count; i++) {
							if(specialQuesList.contains(String.valueOf(i))) {
								view.setVisible(Boolean.FALSE,new String[]{"question"+i});
							}
						}
					} else if("false".equals(value)) {
						for (int i = 0; i < count; i++) {
							if(!specialQuesList.contains(String.valueOf(i))) {
								view.setVisible(Boolean.FALSE,new String[]{"question"+i});
							}
						}
					}
				}
				// Each time entry is a stamp as long as the "yyyy-MM-dd HH:mm:ss" pattern,
				// followed directly by the slot index. The substrings at the pattern's length
				// split it into date and index.
				String quesTimeStr = pageCache.get(QUESTION_TIME);
				if(!quesTimeStr.isEmpty()) {
					String[] quesTime = quesTimeStr.trim().split(",");
					if(null != quesTime && quesTime.length>0) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						if("quesdate".equals(property)) {
							// The quesdate filter's own value is the lower bound and its first
							// nested filter's value is the upper bound. Because before and after
							// are strict, a stamp equal to either bound stays visible.
							Date value = (Date) qfilter.getValue();
							List<QFilter.QFilterNest> nests = qfilter.getNests(true);
							QFilter filter = nests.get(0).getFilter();
							Date nextvalue = (Date)filter.getValue();
							for (int i = 0; i < quesTime.length; i++) {
								String date = quesTime[i].substring(0, sdf.toPattern().length());
								Date parse;
								try {
									parse = sdf.parse(date);
									if(parse.before(value)||parse.after(nextvalue)) {
										view.setVisible(Boolean.FALSE,new String[]{"question"+quesTime[i].substring(sdf.toPattern().length())});
									}
								} catch (ParseException e) {
									// An unparsable stamp only prints the trace and leaves that
									// slot visible.
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Loads and groups the data, opens one card form per slot, then caches the strings the search
	 * listener needs. The slot numbering used here must match the one in createDynamicTabAp.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IPageCache pageCache = this.getPageCache();
		// The opener must pass bidProjectID as a Long custom parameter, otherwise the cast fails.
		Long bidProjectID = (Long) this.getView().getFormShowParameter().getCustomParam("bidProjectID");
		List<String> myQuestionId = new ArrayList<>(10);
		List<String> specialQuestionId = new ArrayList<>();
		String uid = RequestContext.get().getUserId();
		String appid = this.getView().getFormShowParameter().getServiceAppId();
		DynamicObject[] myQuestionArr = null;
		// Under app "ten" the user's own questions come from "ten_question", otherwise from
		// "resp_question". A card is later flagged as mine when an entry's tenquestionid is among
		// these ids.
		if ("ten".equals(appid)){
			myQuestionArr = BusinessDataServiceHelper.load("ten_question","id, supplier", new QFilter[]{new QFilter("bidproject.id","=",bidProjectID),new QFilter("creator.id", "=",Long.parseLong(uid))});
		}else {
			myQuestionArr = BusinessDataServiceHelper.load("resp_question","id, supplier", new QFilter[]{new QFilter("bidproject.id","=",bidProjectID),new QFilter("creator.id", "=",Long.parseLong(uid))});
		}
		// Suppliers whose private entries this user may see. Under "resp" this is the single RESM
		// supplier; otherwise it is every supplier returned for the user. Both cases need a
		// non-null partner first, and the set stays empty when nothing is found.
		Set<String> supplierIds = new HashSet<>();
		QFilter qFilter1 = new QFilter("user","=",Long.parseLong(uid));
		if ("resp".equals(appid)){
			DynamicObject partner = SupplierUtil.getPartner();
			if (partner!=null){
				DynamicObject supplier = SupplierUtil.getRESMSupplier();
				if (supplier!=null){
					supplierIds.add(supplier.getPkValue().toString());
				}
			}
		}else {
			DynamicObject partner = SupplierUtil.getPartner();
			if (partner!=null){
				DynamicObject[] supplier = SupplierUtil.getSupplierByUser();
				if (supplier!=null){
					for (DynamicObject temp : supplier) {
						supplierIds.add(temp.getPkValue().toString());
					}
				}
			}
		}
		for (DynamicObject myQuestion : myQuestionArr) {
			myQuestionId.add(myQuestion.getPkValue().toString());
		}
		// Question keys below are the description alone, or the description followed by the
		// proposed unit's pk when a unit is set.
		HashMap<String,Date> questionCreateTime = new HashMap<>();//每个问题的提问时间
		HashMap<String,ArrayList<DynamicObject>> questionsMap = new HashMap<>();//供应商提问对象
		HashMap<String,Date> quesAnswerTime = new HashMap<>();//每个问题的问题回复时间
		HashMap<String,DynamicObject> quesAnswerRecord =new HashMap<>();//回复当前问题下面所有回复内容
		//解决问题和回复问题显示的位置问题记录
		LinkedHashMap<Object,String> answerThemeMap =new LinkedHashMap<>();
		LinkedHashMap<Object,String> replyMap =new LinkedHashMap<>();
		LinkedHashMap<Object,List<Map<String,Object>>> replyAttachmentMap =new LinkedHashMap<>();
		LinkedHashMap<Object,Date> auditDateMap =new LinkedHashMap<>();
		QFilter qFilter = new QFilter("bidproject.id","=",bidProjectID);
		// Because records come newest audit date first, each group's entry list and the first time
		// recorded per key both start from the latest audited record.
		DynamicObject[] answerQuestionData = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("answerquestion_reco",this.getClass()),
				"billstatus,answerquestiontime,modifytime,bid_answerquestions_list,"
						+ "bid_answerquestions_list.questiondescribe,bid_answerquestions_list.questionanswer,bid_answerquestions_list.proposedunit,"
						+ "bid_answerquestions_list.issend,bid_answerquestions_list.isfromten,bid_answerquestions_list.tenquestionid,"
						+ "bid_answerquestions_list.isopen,bid_answerquestions_list.questionfile_new,bid_answerquestions_list.answerfile_new, "
						+ "auditdate, bidanswerquestiontheme, replycontent, bidproject", new QFilter[]{qFilter},"auditdate desc");

		// This is a first guess from the record count; it is checked again after filtering, since
		// every entry may be filtered out.
		if(answerQuestionData == null || answerQuestionData.length == 0) {
			this.getView().setVisible(Boolean.TRUE,new String[]{"nodataflex"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"questionap"});
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[]{"nodataflex"});
			this.getView().setVisible(Boolean.TRUE,new String[]{"questionap"});
		}

		//遍历答疑单据(包括多轮)
		if(answerQuestionData != null && answerQuestionData.length > 0) {
			for (DynamicObject dataEntity : answerQuestionData) {
				//获取分录
				DynamicObjectCollection answerQuestions_tem = dataEntity.getDynamicObjectCollection("bid_answerquestions_list");
				//根据是否指定供应商进行筛选分录
				List<DynamicObject> answerQuestions = answerQuestions_tem.stream().filter(item -> item.getString("isopen").equals("1") || (item.getDynamicObject("proposedunit") !=null &&  supplierIds.contains(item.getDynamicObject("proposedunit").getPkValue().toString()))).collect(Collectors.toList());
				//判断分录是否存在
				if(answerQuestions != null && answerQuestions.size() > 0) {
					//遍历分录
					for (int i = 0; i < answerQuestions.size(); i++) {
						//判断当前答疑分录是否需要展示
						boolean mark = false;
						// An entry is shown when its record is audited or invalid and the entry is
						// marked sent. Failing that, an entry with a unit that came from ten is
						// shown as special, and its answer is left out of the card.
						if((BillStatusEnum.AUDITED.getVal().equals(dataEntity.getString("billstatus"))
								|| BillStatusEnum.INVALID.getVal().equals(dataEntity.getString("billstatus")))
								&& answerQuestions.get(i).getBoolean("issend")) {
							mark = true;
						} else if(answerQuestions.get(i).getDynamicObject("proposedunit") != null
								&& answerQuestions.get(i).getBoolean("isfromten")) {
							mark = true;
							specialQuestionId.add(answerQuestions.get(i).getPkValue().toString());
						}
						if(mark) {
							boolean isNotEmpty = !supplierIds.isEmpty();
							// A private ("0") entry from ten whose unit is not among a non-empty
							// supplier set is added as special. The contains check keeps the list
							// free of duplicates.
							if(answerQuestions.get(i).get("isopen").equals("0") && isNotEmpty &&
									!supplierIds.contains(answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue().toString())
									&& answerQuestions.get(i).getBoolean("isfromten")
									&& !specialQuestionId.contains(answerQuestions.get(i).getPkValue().toString())){
								specialQuestionId.add(answerQuestions.get(i).getPkValue().toString());
							}
							// The entry is grouped unless it is private, the user has suppliers,
							// its unit is not one of them and it did not come from ten.
							if(!answerQuestions.get(i).get("isopen").equals("0") || !isNotEmpty ||
									supplierIds.contains(answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue().toString())
									|| answerQuestions.get(i).getBoolean("isfromten")){
								if(answerQuestions.get(i).get("isopen").equals("0") && isNotEmpty &&
										!supplierIds.contains(answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue().toString()) && !specialQuestionId.contains(answerQuestions.get(i).getPkValue().toString())){
									specialQuestionId.add(answerQuestions.get(i).getPkValue().toString());
								}
								Date questionTime = null;
								Date answerTime = dataEntity.getDate("answerquestiontime");
								// An entry from ten with a linked question uses that question's
								// createtime; otherwise the record's answerquestiontime is used,
								// the same value used as the answer time.
								if(answerQuestions.get(i).getDynamicObject("proposedunit") != null
										&& answerQuestions.get(i).getBoolean("isfromten")
										&& answerQuestions.get(i).getDynamicObject("tenquestionid") != null) {
									questionTime = answerQuestions.get(i).getDynamicObject("tenquestionid").getDate("createtime");
								} else {
									questionTime = dataEntity.getDate("answerquestiontime");
								}
								quesAnswerTime.put(answerQuestions.get(i).getPkValue().toString(),answerTime);//问题回复时间，使用答疑时间代替
								quesAnswerRecord.put(answerQuestions.get(i).getPkValue().toString(),answerQuestions.get(i));//每条问题回复内容，不用关心是哪个供应商的
								if(questionTime != null) {
									//补充提问时间进行排序
									if(answerQuestions.get(i).getDynamicObject("proposedunit") != null) {
										// Only the first time seen per key is kept, so the card
										// time comes from the latest audited record that shows
										// this question.
										if(!questionCreateTime.containsKey(answerQuestions.get(i).getString("questiondescribe") + answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue())) {
											questionCreateTime.put(answerQuestions.get(i).getString("questiondescribe") + answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue(), questionTime);
										}
									} else {
										if(!questionCreateTime.containsKey(answerQuestions.get(i).getString("questiondescribe"))){
											questionCreateTime.put(answerQuestions.get(i).getString("questiondescribe"), questionTime);
										}
									}
								}
								//补充提问对象集合
								if(answerQuestions.get(i).getDynamicObject("proposedunit") != null) {
									// Entries with the same description and unit form one card
									// with several rounds. Entries without a unit are grouped by
									// description alone.
									if (questionsMap.containsKey(answerQuestions.get(i).getString("questiondescribe") + answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue())) {
										questionsMap.get(answerQuestions.get(i).getString("questiondescribe") + answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue()).add(answerQuestions.get(i));
									} else {
										ArrayList<DynamicObject> answerQuestion = new ArrayList<>();
										answerQuestion.add(answerQuestions.get(i));
										questionsMap.put(answerQuestions.get(i).getString("questiondescribe") + answerQuestions.get(i).getDynamicObject("proposedunit").getPkValue(), answerQuestion);
									}
								} else {
									if (questionsMap.containsKey(answerQuestions.get(i).getString("questiondescribe"))) {
										questionsMap.get(answerQuestions.get(i).getString("questiondescribe")).add(answerQuestions.get(i));
									} else {
										ArrayList<DynamicObject> answerQuestion = new ArrayList<>();
										answerQuestion.add(answerQuestions.get(i));
										questionsMap.put(answerQuestions.get(i).getString("questiondescribe"), answerQuestion);
									}
								}
							}
						}
					}
				}
				//判断是否需要私有回复对称提问内容
				DynamicObject[] bidproject = new DynamicObject[1];
				bidproject[0] = dataEntity.getDynamicObject("bidproject");
				boolean isPrivatizationReply = bidproject[0].getBoolean("privatizationreplyflag");
				// A reply card is made only when the project's flag is set and the record is
				// audited; invalid records add no reply card.
				if(isPrivatizationReply&& BillStatusEnum.AUDITED.getVal().equals(dataEntity.getString("billstatus"))) {
					//解决回复按时间排列 问题描述
					Object pkValue = dataEntity.getPkValue();
					Date auditDate = dataEntity.getDate("auditdate");
					String answerTheme = dataEntity.getString("bidanswerquestiontheme");
					String replyContent = dataEntity.getString("replycontent");
					List<Map<String,Object>> replyAttachment;
					String formId ="";
					if ("ten".equals(appid)){
						formId = "bid_answerquestion_reco";
					}else {
						formId = "rebm_answerquestion_reco";
					}
					// Reply attachments are read from "bid_answerquestion_reco" under app "ten",
					// otherwise from "rebm_answerquestion_reco", using the "replyattachment"
					// field.
					replyAttachment = AttachmentServiceHelper.getAttachments(formId, pkValue, "replyattachment");
					//一次回复附件拼接返回
					answerThemeMap.put( pkValue,answerTheme);
					replyMap.put(pkValue," "+replyContent);
					replyAttachmentMap.put( pkValue,replyAttachment);
					auditDateMap.put(pkValue,auditDate);
				}
			} 
		}
		// The no-data panel is shown when there is neither a question card nor a reply card.
		if((questionsMap == null || questionsMap.size() == 0) && answerThemeMap.size() == 0) {
			this.getView().setVisible(Boolean.TRUE,new String[]{"nodataflex"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"questionap"});
		}
		//按提问时间先后从后往前排序
		List<Entry<String, Date>> quesCreateTimeList = new ArrayList<Entry<String, Date>>(questionCreateTime.entrySet());
		// Sorting newest first gives the most recent question card the lowest question slot.
		Collections.sort(quesCreateTimeList, new Comparator<Entry<String, Date>>() {
			@Override
			public int compare(Entry<String, Date> o1, Entry<String, Date> o2) {
				return o2.getValue().compareTo(o1.getValue());
			}
		});
		// Only the keys of this list matter to getAppdexi: one per grouped entry pk, each of which
		// has a record in quesAnswerRecord.
		List<Entry<String, Date>> AnswerTimeList = new ArrayList<Entry<String, Date>>(quesAnswerTime.entrySet());
		//获取每个回复的附件
		HashMap<String,String> answerAppendixMap = getAppdexi(AnswerTimeList,"answerfile",quesAnswerRecord,supplierIds);
		HashMap<String,String> quesAppendixMap = getAppdexi(AnswerTimeList,"questionfile",  quesAnswerRecord,supplierIds);
		//构造动态Flex容器
		Container myFlexPanel = this.getControl("questionap");
		// One child panel per card. Each showForm below targets "question"+n, so a card without a
		// panel would have nowhere to open.
		FlexPanelAp flexPanelAp = createDynamicTabAp(questionsMap,answerThemeMap);
		//将动态创建的FlexPanel添加到页面中
		myFlexPanel.addControls(Collections.singletonList(flexPanelAp.createControl()));
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder myQuestionIdStr = new StringBuilder();
		StringBuilder otherQuestionIdStr = new StringBuilder();
		StringBuilder specialQuesIdStr = new StringBuilder();
		StringBuilder quesTimeStr = new StringBuilder();
		StringBuilder quesDescription = new StringBuilder();
		int x = 0;
		//插入回复问题
		for (Entry<Object, String> entry : answerThemeMap.entrySet()) {
			Object key = entry.getKey();
			String answerTime = "0";
			List<Map<String, Object>> attachmentLists = replyAttachmentMap.get(key);
			// The URL string starts with "0" and the first URL follows it with no separator. Two
			// files give "0u1,u2", and no files leave just "0".
			StringBuilder answerUrl = new StringBuilder("0");
			for (Map<String, Object> attachment : attachmentLists) {
				String relativeUrl = (String)attachment.get("url");
				if ("0".equals(answerUrl.toString())) {
					answerUrl.append(relativeUrl);
				} else {
					answerUrl.append(',').append(relativeUrl);
				}
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.InContainer);
			openStyle.setTargetKey("question"+x);
			formShowParameter.setOpenStyle(openStyle);
			formShowParameter.setFormId(TenFormTypeConstants.getFormConstant("online_question",this.getClass()));
			//提问时间
			formShowParameter.setCustomParam("questionCreateTime","");
			//问题描述
			formShowParameter.setCustomParam("questiondescribe", answerThemeMap.get(key));
			//问题附件
			formShowParameter.setCustomParam("quesUrl", "");
			//是否是我的提问（生成0 或 1）
			formShowParameter.setCustomParam("isMy", "0");
			//回复内容描述
			formShowParameter.setCustomParam("answerDescription",replyMap.get(key) );
			//回复时间
			formShowParameter.setCustomParam("answerTime", answerTime+formatter.format(auditDateMap.get(key)));
			//回复附件
			formShowParameter.setCustomParam("answerUrl", answerUrl);
			// A reply card has no question time or question attachment, is never marked as mine,
			// and its answer time is "0" followed by the audit date.
			this.getView().showForm(formShowParameter);
			//放置每个问题顺序（正序）
			quesTimeStr.append(formatter.format(auditDateMap.get(key)));
			quesTimeStr.append(String.valueOf(x));
			quesTimeStr.append(',');
			//回复归入其它提问
			otherQuestionIdStr.append(x);
			otherQuestionIdStr.append(',');
			x++;
		}
		//遍历动态创建会展示的flex容器
		int j = 0;
		// j counts question cards, and each card's slot is the number of reply cards plus j.
		for (Entry<String, Date> ques : quesCreateTimeList) {
			//提问问题
			ArrayList<DynamicObject> value = questionsMap.get(ques.getKey());
			//标记问题是否是我的提问
			boolean flag = false;
			int specialCount = 0;
			// The description is followed by the slot index and a comma, which is the format the
			// fast filter strips and matches.
			quesDescription.append(value.get(0).getString("questiondescribe"));
			String quesUrl = null;
			// Question attachments come from the group's first entry, the latest audited one. "&"
			// marks a card without attachments.
			if (quesAppendixMap.get(value.get(0).getPkValue().toString()) != null) {
				quesUrl = quesAppendixMap.get(value.get(0).getPkValue().toString());
			} else {
				quesUrl = "&";
			}
			quesDescription.append(answerThemeMap.size()+j);
			quesDescription.append(',');
			//处理多轮问题和回复日志
			String answerDescription = "0";
			String answerUrl = "0";
			String answerTime = "0";
			if(value.size()>1) {
				//多轮，按时间正序循环
				for (int i=value.size()-1; i>=0; i--) {
					if(value.get(i).getDynamicObject("tenquestionid") != null && myQuestionId.contains(value.get(i).getDynamicObject("tenquestionid").getPkValue().toString())) {
						flag = true;
					}
					// Special entries are only counted and add nothing to the answer strings.
					if(specialQuestionId.contains(value.get(i).getPkValue().toString())) {
						specialCount++;
					} else {
						answerDescription = answerDescription + "|" +value.get(i).getString("questionanswer");
						answerUrl = answerUrl+"|";
						if(answerAppendixMap.get(value.get(i).getPkValue().toString()) != null) {
							answerUrl = answerUrl + answerAppendixMap.get(value.get(i).getPkValue().toString());
						} else {
							answerUrl = answerUrl+"&";
						}
						answerTime = answerTime+"|"+formatter.format(quesAnswerTime.get(value.get(i).getPkValue().toString()));
					}
				}
			} else {
				if(value.get(0).getDynamicObject("tenquestionid") != null && myQuestionId.contains(value.get(0).getDynamicObject("tenquestionid").getPkValue().toString())) {
					flag = true;
				}
				if(specialQuestionId.contains(value.get(0).getPkValue().toString())) {
					specialCount++;
				} else {
					// The single-round form has no "|" separator: answer A gives "0A", and a
					// missing file gives "0&".
					answerDescription = answerDescription+value.get(0).getString("questionanswer");			
					if(answerAppendixMap.get(value.get(0).getPkValue().toString()) != null) {
						answerUrl = answerUrl + answerAppendixMap.get(value.get(0).getPkValue().toString());
					} else {
						answerUrl = answerUrl+"&";
					}
					answerTime = answerTime+formatter.format(quesAnswerTime.get(value.get(0).getPkValue().toString()));
				}
			}
			//我的提问处理
			if(flag) {
				myQuestionIdStr.append(answerThemeMap.size()+j);
				myQuestionIdStr.append(',');
			} else {
				otherQuestionIdStr.append(answerThemeMap.size()+j);
				otherQuestionIdStr.append(',');
			}
			// A card is special only when every entry is special; a mixed card counts as answered.
			if(specialCount == value.size()) {
				specialQuesIdStr.append(answerThemeMap.size()+j);
				specialQuesIdStr.append(',');
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.InContainer);
			openStyle.setTargetKey("question"+(answerThemeMap.size()+j));
			formShowParameter.setOpenStyle(openStyle);
			formShowParameter.setFormId(TenFormTypeConstants.getFormConstant("online_question",this.getClass()));
			//提问时间
			formShowParameter.setCustomParam("questionCreateTime", formatter.format(ques.getValue()));
			//问题描述
			formShowParameter.setCustomParam("questiondescribe", value.get(0).getString("questiondescribe"));
			//问题附件
			formShowParameter.setCustomParam("quesUrl", quesUrl);
			//是否是我的提问（生成0 或 1）
			if(flag) {
				formShowParameter.setCustomParam("isMy", "1");
			} else {
				formShowParameter.setCustomParam("isMy", "0");
			}
			//回复内容描述
			formShowParameter.setCustomParam("answerDescription", answerDescription);
			//回复时间
			formShowParameter.setCustomParam("answerTime", answerTime);
			//回复附件
			formShowParameter.setCustomParam("answerUrl", answerUrl);
			this.getView().showForm(formShowParameter);
			//放置每个问题顺序（正序）
			quesTimeStr.append(formatter.format(ques.getValue()));
			quesTimeStr.append(String.valueOf(answerThemeMap.size()+j));
			quesTimeStr.append(',');
			j++;
		}
		// These strings stay in the page cache and are read again on every search click without
		// being rebuilt.
		pageCache.put(My_QUESTION_ID, myQuestionIdStr.toString());
		pageCache.put(OTHER_QUESTION_ID, otherQuestionIdStr.toString());
		pageCache.put(SPECIAL_QUESTION, specialQuesIdStr.toString());
		pageCache.put(QUESTION_TIME, quesTimeStr.toString());
		pageCache.put(My_QUESTION_DESCRIPTION, quesDescription.toString());
	}
	
	//动态创建Tab容器（单问题)
	private FlexPanelAp createDynamicTabAp(HashMap<String,ArrayList<DynamicObject>> questionsMap,
			HashMap<Object,String> answerThemeMap) {
		//创建一个FlexPanelAp容器
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		// The parent "quesap" gets one child per card, with ids and keys "question0" upward. Each
		// child is full width with only a bottom border drawn.
		flexPanelAp.setKey("quesap");
		//动态创建多个子容器
		for (int i = 0; i < questionsMap.size()+answerThemeMap.size(); i++) {
			FlexPanelAp subFlexPanel = new FlexPanelAp();
			//设置每个子页签的ID
			subFlexPanel.setId("question"+i);
			subFlexPanel.setKey("question"+i);
			subFlexPanel.setWidth(new LocaleString("100%"));
			Style style = new Style();
			Border border = new Border();
			border.setBottom("1px_solid_#CED7DE");
			border.setLeft("0px_solid_#CED7DE");
			border.setRight("0px_solid_#CED7DE");
			border.setTop("0px_solid_#CED7DE");
			style.setBorder(border);
			subFlexPanel.setStyle(style);
			//将子FlexPanelAp添加到父FlexPanelAp容器中
			flexPanelAp.getItems().add(subFlexPanel);
		}
		return flexPanelAp;
	}
	//处理回复附件
	public HashMap<String,String> getAppdexi(List<Entry<String, Date>> AnswerTimeList,String type){
		return getAppdexi(AnswerTimeList,type,null,null);
	}
	//处理回复附件
	public HashMap<String,String> getAppdexi(List<Entry<String, Date>> AnswerTimeList,String type,Map<String,DynamicObject> recordMap,Set<String> supplierIds){
		// Maps each entry pk to its comma-joined full attachment URLs. Keys whose file collection
		// is empty are left out, so the caller's lookup gets null and uses "&" instead. recordMap
		// must hold every key in the list.
		HashMap<String,String> appendixMap = new HashMap<>();
		for (Entry<String, Date> answer : AnswerTimeList) {
			if("answerfile".equals(type)) {
				if(null != recordMap){
					DynamicObject dynamicObject = recordMap.get(answer.getKey());
					// The answer branch reads the entry's "answerfile_new" collection.
					DynamicObjectCollection questionfile_new = dynamicObject.getDynamicObjectCollection("answerfile_new");
					if (!questionfile_new.isEmpty()) {
						StringJoiner urlJoiner = new StringJoiner(",");
						for (int j = 0; j < questionfile_new.size(); j++) {
							DynamicObject attach = questionfile_new.get(j).getDynamicObject("fbasedataid");
							// Attachments with no base data are skipped; if all are skipped, an
							// empty string is stored for that key.
							if(null != attach){
								String url = UrlService.getAttachmentFullUrl(attach.get("url").toString());
								urlJoiner.add(url);
							}
						}
						appendixMap.put(answer.getKey(), urlJoiner.toString());
					}
				}
			} else {
				if(recordMap != null && supplierIds != null){
					DynamicObject dynamicObject = recordMap.get(answer.getKey());
					// The question branch skips open entries whose unit is missing or is not one
					// of the user's suppliers, so their question files are not listed.
					if (dynamicObject.get("isopen").equals("1") && (dynamicObject.getDynamicObject("proposedunit") == null || !supplierIds.contains(dynamicObject.getDynamicObject("proposedunit").getPkValue().toString()))) {
						continue;
					}
				}
				if(null != recordMap){
					DynamicObject dynamicObject = recordMap.get(answer.getKey());
					// The question branch reads the entry's "questionfile_new" collection.
					DynamicObjectCollection questionfile_new = dynamicObject.getDynamicObjectCollection("questionfile_new");
					if (!questionfile_new.isEmpty()) {
						StringJoiner urlJoiner = new StringJoiner(",");
						for (int j = 0; j < questionfile_new.size(); j++) {
							DynamicObject attach = questionfile_new.get(j).getDynamicObject("fbasedataid");
							if(null != attach){
								String url = UrlService.getAttachmentFullUrl(attach.get("url").toString());
								urlJoiner.add(url);
							}
						}
						appendixMap.put(answer.getKey(), urlJoiner.toString());
					}
				}
			}
		}
		return appendixMap;
	}

	/**
	 * Reports progress from the page cache. A blank "startprogress" means not started, and "false"
	 * means cancelled at 100. Otherwise the cached progress is advanced.
	 */
	@Override
	public void onProgress(ProgressEvent paramProgressEvent) {
		String startProgress = this.getPageCache().get("startprogress");
		if (StringUtils.isBlank(startProgress)) {
			paramProgressEvent.setProgress(0);
			paramProgressEvent.setText(ResManager.loadKDString("未开始", "TenQuestionListEdit_4", "scm-ten-formplugin"));
			return;
		}
		int progress = 0;
		String text = ResManager.loadKDString("进行中", "TenQuestionListEdit_5", "scm-ten-formplugin");
		if (startProgress.equals("false")) {
			progress = 100;
			text = ResManager.loadKDString("已取消执行", "TenQuestionListEdit_6", "scm-ten-formplugin");
		} else {
			String cacheProgress = this.getPageCache().get("progress");
			if (StringUtils.isNotBlank(cacheProgress))
				progress = Integer.parseInt(cacheProgress);
			// A cached 0 is reset to 0 with the not-started text, while a cached 96 becomes 101
			// with the in-progress text. The result is cached again for the next call.
			if (progress <= 95) {
				progress = 0;
				text = ResManager.loadKDString("未开始", "TenQuestionListEdit_4", "scm-ten-formplugin");
			} else {
				progress += 5;
			}
		}
		this.getPageCache().put("progress", String.valueOf(progress));
		paramProgressEvent.setProgress(progress);
		paramProgressEvent.setText(text);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		startSaveProgress();
	}

	/**
	 * These keys match the literals onProgress reads, so the two methods share progress state
	 * through the page cache.
	 */
	public static final String CACHEKEY_PROGRESS = "progress";

	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
	/**
	 * Resets the bar to 0 with a starting text, starts it, and seeds both cache keys that
	 * onProgress relies on.
	 */
	private void startSaveProgress() {
		ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
		progressBar.setPercent(0, ResManager.loadKDString("开始执行。", "TenQuestionListEdit_7", "scm-ten-formplugin"));
		progressBar.start();
		getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
		getPageCache().put(CACHEKEY_PROGRESS, "0");
	}
}
