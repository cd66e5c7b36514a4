/*
 * Fills a read-only question-and-answer form from custom parameters passed in by the opening form:
 * question text, time and attachment paths, and one or more answers packed into "|"-separated
 * strings. beforeBindData renders the question and the first answer as escaped HTML. It also
 * stores attachment paths and the extra-answer count in the page cache, and embeds each further
 * answer as a child form inside panels built at runtime. beforeDoOperation reads that cache to
 * expand or collapse the extra answers and to download attachments, so it relies on beforeBindData
 * having run first. getAttachmentNum sets the attachment count labels, where the path "&" yields a
 * count of zero.
 */
package kd.scm.ten.formplugin.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.form.FormView;
import kd.scm.ten.common.constant.TenFormTypeConstants;

/**
 * 我的提问-答复
 *
 */

public class TenQuestionCreateEdit extends AbstractFormPlugin implements IBillPlugin {

	/**
	 * Page cache key for the number of answers after the first; written in beforeBindData and read
	 * back to build the show and collapse labels.
	 */
	private static final String MORE_ANSWER_COUNT = "moreAnswercount";

	/**
	 * Page cache key for the question's comma-separated attachment paths, read by the
	 * "questionfile" operation.
	 */
	private static final String QUESTION_URL = "questionurl";

	/**
	 * Page cache key for the first answer's attachment paths, read by the "answerfile" operation.
	 */
	private static final String ANSWER_URL = "answerurl";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The event source is cast to FormView to reach the show parameter that carries every
		// value read below.
		FormView formView = (FormView) e.getSource();
		IPageCache pageCache = getPageCache();
		FormShowParameter formShowParameter = formView.getFormShowParameter();
		// 问题描述
		String questionDescribe = formShowParameter.getCustomParam("questiondescribe").toString();
		// 提问时间
		String questionCreateTime = formShowParameter.getCustomParam("questionCreateTime").toString();
		// 问题附件下载路径
		String quesUrl = formShowParameter.getCustomParam("quesUrl").toString();
		// 判断是否是自己的提问
		String isMy = formShowParameter.getCustomParam("isMy").toString();
		// 答复内容、答复附件路径、答复时间
		String answerDescription = formShowParameter.getCustomParam("answerDescription").toString();
		// answerUrl and answerTime are packed like answerDescription, and the multi-answer branch
		// indexes all three by the same position.
		String answerUrl = formShowParameter.getCustomParam("answerUrl").toString();
		String answerTime = formShowParameter.getCustomParam("answerTime").toString();
		// 放入缓存从而进行下载
		pageCache.put(QUESTION_URL, quesUrl);
		if (isMy != null && questionDescribe != null) {
			// "1" marks the viewer's own question; the escaped text is then followed by a blue
			// badge with the localized "my question" caption.
			if ("1".equals(isMy)) {
				Html html = this.getView().getControl("htmlap");
				String myQuestionCN = ResManager.loadKDString("我的提问", "TenQuestionCreateEdit_0", "scm-ten-formplugin",
						new Object[0]);
				String content = "<div style=\"min-height:10px;height:auto;word-wrap: break-word;word-break: break-all;font-size:17px;font-family:FZLTCHJW--GB1-0,FZLTCHJW--GB1;font-weight:bold;color:rgba(26,26,26,1); line-height:30px;\">"
						+ escapeHtml(questionDescribe) + "<div style=\"padding-top:0px;padding-bottom:0px;"
						+ "font-family:FZLTXIHJW--GB1-0,FZLTXIHJW--GB1;padding-left:7px;"
						+ "font-weight:normal;color:#fff;position:relative;font-size:14px;"
						+ "margin-left:30px;background:#2386EE;-webkit-border-radius:4px;"
						+ "-moz-border-radius:4px;border-radius:4px;display:inline-block;\">"
						+ "<div style=\"position:absolute;bottom:0;left:-6px;"
						+ "width:0;height:0;border-top:14px solid transparent;"
						+ "border-bottom:14px solid transparent;border-right:14px solid #2386EE;\"></div>" + "<div>"
						+ myQuestionCN + "&nbsp;&nbsp;</div>";
				html.setConent(content);

			} else {
				Html html = this.getView().getControl("htmlap");
				String content = "<div style=\"min-height:10px;height:auto;word-wrap: break-word;word-break: break-all;font-size:17px;font-family:FZLTCHJW--GB1-0,FZLTCHJW--GB1;font-weight:bold;color:rgba(26,26,26,1);line-height:30px;\">"
						+ escapeHtml(questionDescribe) + "</div>";
				html.setConent(content);
			}
			// 查询附件
			String preQues = ResManager.loadKDString("问题", "TenQuestionCreateEdit_1", "scm-ten-formplugin",
					new Object[0]);
			// The type "promble" makes getAttachmentNum hide the whole question attachment panel
			// instead of showing a zero count.
			getAttachmentNum("questionappendix", quesUrl, preQues, "promble");
		}
		if (questionCreateTime != null) {
			getModel().setValue("questiontime", questionCreateTime);
		}
		String preAnswer = ResManager.loadKDString("答复", "TenQuestionCreateEdit_2", "scm-ten-formplugin",
				new Object[0]);
		// "0" means there is no answer: all three answer areas are hidden and nothing is cached
		// under ANSWER_URL.
		if ("0".equals(answerDescription)) {
			this.getView().setVisible(false, new String[] { "answerap" });
			this.getView().setVisible(false, new String[] { "answertimeap" });
			this.getView().setVisible(false, new String[] { "moreanswerap" });
		} else {
			// Single answer: description, time and path each have their first character dropped by
			// substring(1), so "xText" displays as "Text". The stripped path is also what gets
			// cached.
			if (!answerDescription.contains("|")) {
				Html answerHtml = this.getView().getControl("answerhtmlap");
				// 答复
				String answerStringCN = ResManager.loadKDString("答复：", "TenQuestionCreateEdit_3",
						"scm-ten-formplugin", new Object[0]);
				StringBuilder stringBuilder = new StringBuilder("<div style=\"word-wrap: break-word;word-break: break-all;font-size:15px;"
						+ "font-family:FZLTCHJW--GB1-0,FZLTCHJW--GB1;font-weight:normal;color:#1A1A1A;line-height:30px;\">"
						+ " <span style=\"color:rgb(35, 134, 238);\">");
				stringBuilder.append(answerStringCN);
				stringBuilder.append("</span>");
				stringBuilder.append("</span>");
				stringBuilder.append(escapeHtml(answerDescription.substring(1)));
				stringBuilder.append("</div>");
				answerHtml.setConent(stringBuilder.toString());
				getModel().setValue("answertimefield", answerTime.substring(1));
				answerUrl = answerUrl.substring(1);
				getAttachmentNum("answerappendiex", answerUrl, preAnswer, "answer");
				pageCache.put(ANSWER_URL, answerUrl);
				// With only one answer there is nothing to expand, so both expand controls are
				// hidden.
				this.getView().setVisible(false, new String[] { "moreanswer" });
				this.getView().setVisible(false, new String[] { "moreanswerap" });
			} else {
				// The pipe is escaped because split takes a regex. The loop runs over the
				// description pieces, so the time and path strings must split into at least as
				// many pieces. Pieces equal to "0" are dropped from each list separately, e.g.
				// "a|0|b" gives [a, b].
				String[] answerDescriptionStr = answerDescription.split("\\|");
				String[] answerTimeStr = answerTime.split("\\|");
				String[] answerUrlStr = answerUrl.split("\\|");
				List<String> answerDescriptionList = new ArrayList<>();
				List<String> answerTimeList = new ArrayList<>();
				List<String> answerUrlList = new ArrayList<>();
				for (int i = 0; i < answerDescriptionStr.length; i++) {
					if (answerDescriptionStr[i] != null && !"0".equals(answerDescriptionStr[i])) {
						answerDescriptionList.add(answerDescriptionStr[i]);
					}
					if (answerTimeStr[i] != null && !answerTimeStr[i].equals("0")) {
						answerTimeList.add(answerTimeStr[i]);
					}
					if (answerUrlStr[i] != null && !"0".equals(answerUrlStr[i])) {
						answerUrlList.add(answerUrlStr[i]);
					}

				}
				// 因为答复列表只要第一个
				Html answerHtml = this.getView().getControl("answerhtmlap");
				String answerQCN = ResManager.loadKDString("答复：", "TenQuestionCreateEdit_3", "scm-ten-formplugin",
						new Object[0]);
				// Same markup as the single-answer case, built from the first kept description.
				String answerContent = "<div style=\"word-wrap: break-word;word-break: break-all;font-size:15px;"
						+ "font-family:FZLTCHJW--GB1-0,FZLTCHJW--GB1;font-weight:normal;color:#1A1A1A;"
						+ "line-height:30px;\"> <span style=\"color:rgb(35, 134, 238);\">" + answerQCN
						+ "</span>" + escapeHtml(answerDescriptionList.get(0)) + "</div>";
				answerHtml.setConent(answerContent);
				getModel().setValue("answertimefield", answerTimeList.get(0));
				getAttachmentNum("answerappendiex", answerUrlList.get(0), preAnswer, "answer");
				pageCache.put(ANSWER_URL, answerUrlList.get(0));
				// 如果有多条答复，则给缓存放入其余答复的条数，用于展开/收起时的提示
				if (answerDescriptionList.size() > 1) {
					// For example, three kept answers give 2, which is cached as text and fills
					// the %s of the "show more" label.
					Integer moreAnswercount = answerDescriptionList.size() - 1;
					pageCache.put(MORE_ANSWER_COUNT, moreAnswercount.toString());
					Label label = getControl("showlabelap");
					String str = String.format(
							ResManager.loadKDString("显示另%s条答复", "TenQuestionCreateEdit_4", "scm-ten-formplugin",
									new Object[0]),
							moreAnswercount);
					label.setText(str);
				} else {
					this.getView().setVisible(false, new String[] { "moreanswer" });
				}
				// Extra answers start collapsed; only the "show" controls stay visible until the
				// "show" operation runs.
				this.getView().setVisible(false, new String[] { "unshow" });
				this.getView().setVisible(false, new String[] { "unshowlabelap" });
				this.getView().setVisible(false, new String[] { "moreanswerap" });
				Container myFlexPanel = getView().getControl("moreanswerap");
				// The panel is sized from the description list, so it has one sub-panel per extra
				// answer, keyed "answer1", "answer2" and so on.
				FlexPanelAp flexPanelAp = createDynamicTabAp(answerDescriptionList.size());
				myFlexPanel.addControls(Collections.singletonList(flexPanelAp.createControl()));
				// Each extra answer i opens the online_answer form inside sub-panel "answer"+i and
				// passes its own time and path. totalCount is the number of extras, so with three
				// times it opens forms for i = 1 and 2, each with totalCount 2.
				for (int i = 1; i < answerTimeList.size(); i++) {
					FormShowParameter showParameter = new FormShowParameter();
					OpenStyle openStyle = new OpenStyle();
					openStyle.setShowType(ShowType.InContainer);
					openStyle.setTargetKey("answer" + i);
					showParameter.setOpenStyle(openStyle);
					showParameter.setFormId(
							TenFormTypeConstants.getFormConstant("online_answer", this.getClass()));
					showParameter.setCustomParam("answer", answerDescriptionList.get(i));
					showParameter.setCustomParam("answertime", answerTimeList.get(i));
					showParameter.setCustomParam("answerUrl", answerUrlList.get(i));
					showParameter.setCustomParam("answerCount", i + "");
					showParameter.setCustomParam("totalCount", (answerTimeList.size() - 1) + "");
					this.getView().showForm(showParameter);
				}
			}
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities so text from parameters cannot
	 * inject markup, e.g. "a<b" becomes "a&lt;b"; null becomes an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * count is the total number of answers, including the first. It creates sub-panels answer1
	 * through answer(count-1), each full width with 18px side margins. Every sub-panel except the
	 * last gets a bottom divider, so count 3 gives a bordered answer1 and a plain answer2. Count 1
	 * gives an empty grey container.
	 */
	private FlexPanelAp createDynamicTabAp(int count) {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey("answer");
		for (int i = 1; i < count; i++) {
			FlexPanelAp subFlexPanel = new FlexPanelAp();
			subFlexPanel.setId("answer" + i);
			subFlexPanel.setKey("answer" + i);
			subFlexPanel.setWidth(new LocaleString("100%"));
			Style style = new Style();
			Margin margin = new Margin();
			margin.setLeft("18px");
			margin.setRight("18px");
			style.setMargin(margin);
			if (i < count - 1) {
				Border border = new Border();
				border.setBottom("1px_solid_#CED7DE");
				border.setLeft("0px_solid_#CED7DE");
				border.setRight("0px_solid_#CED7DE");
				border.setTop("0px_solid_#CED7DE");
				style.setBorder(border);
			}
			subFlexPanel.setStyle(style);

			flexPanelAp.getItems().add(subFlexPanel);

		}
		flexPanelAp.setBackColor("#F6F6F6");
		return flexPanelAp;
	}

	/**
	 * Handles the expand and collapse toggle and both attachment downloads by operation key; any
	 * other key is passed through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String key = operate.getOperateKey();
		IPageCache pageCache = getPageCache();
		// Expanding reveals the extra-answer panel, swaps the "show" button and label for
		// "unshow", and reuses the cached count in the collapse text.
		if (StringUtils.equals(key, "show")) {
			this.getView().setVisible(true, new String[] { "moreanswerap" });
			this.getView().setVisible(true, new String[] { "unshow" });
			this.getView().setVisible(false, new String[] { "show" });
			Label label = getControl("unshowlabelap");
			String str = String.format(
					ResManager.loadKDString("收起另%s条答复", "TenQuestionCreateEdit_5", "scm-ten-formplugin",
							new Object[0]),
					pageCache.get(MORE_ANSWER_COUNT));
			label.setText(str);
			this.getView().setVisible(true, new String[] { "unshowlabelap" });
			this.getView().setVisible(false, new String[] { "showlabelap" });
		}
		// Collapsing is the exact mirror of "show": the panel is hidden and the "show" button and
		// label return with the same cached count.
		if (StringUtils.equals(key, "unshow")) {
			this.getView().setVisible(false, new String[] { "moreanswerap" });
			this.getView().setVisible(false, new String[] { "unshow" });
			this.getView().setVisible(true, new String[] { "show" });
			Label label = getControl("showlabelap");
			String str = String.format(
					ResManager.loadKDString("显示另%s条答复", "TenQuestionCreateEdit_4", "scm-ten-formplugin",
							new Object[0]),
					pageCache.get(MORE_ANSWER_COUNT));
			label.setText(str);
			this.getView().setVisible(true, new String[] { "showlabelap" });
			this.getView().setVisible(false, new String[] { "unshowlabelap" });
		}

		// "&" as the cached path means the answer has no attachment, so a tip is shown and nothing
		// is downloaded.
		if (StringUtils.equals(key, "answerfile")) {
			String answerUrl = pageCache.get(ANSWER_URL);
			if ("&".equals(answerUrl)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("没有可下载的“答复附件”。", "TenQuestionCreateEdit_6",
								"scm-ten-formplugin", new Object[0]));
				return;
			}
			// Paths are comma-separated and each piece triggers its own download, e.g. "p1,p2"
			// starts two downloads; trim only removes whitespace at the ends of the whole string.
			String[] answerUrlStr = answerUrl.trim().split(",");
			for (int i = 0; i < answerUrlStr.length; i++) {
				if (answerUrlStr[i] != null) {
					this.getView().download(answerUrlStr[i]);
				}
			}
		}
		// Same flow as "answerfile" but for the question paths cached in beforeBindData.
		if (StringUtils.equals(key, "questionfile")) {
			String quesUrl = pageCache.get(QUESTION_URL);
			if ("&".equals(quesUrl)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("没有可下载的“问题附件”。", "TenQuestionCreateEdit_7",
								"scm-ten-formplugin", new Object[0]));
				return;
			}
			String[] quesUrlStr = quesUrl.trim().split(",");

			for (int i = 0; i < quesUrlStr.length; i++) {
				if (quesUrlStr[i] != null) {
					this.getView().download(quesUrlStr[i]);
				}
			}
		}

	}

	/**
	 * 获取附件数量
	 *
	 * @param url
	 *            路径
	 * @param lable
	 *            label选项名
	 */
	private void getAttachmentNum(String lable, String url, String pre, String type) {
		// lable is the key of the Label control that receives the text, pre is the localized
		// prefix for question or answer, and type "promble" selects the question behaviour.
		Label questionAppendix = getControl(lable);
		// The "&" path gives a count of zero: questions hide their attachment panel, while answers
		// show "<pre> attachments 0".
		if ("&".equals(url)) {
			if (StringUtils.equals("promble", type)) {
				this.getView().setVisible(false, new String[] { "flexpanelap3" });
				return;
			}
			String str = String.format(
					ResManager.loadKDString("%1$s附件0份", "TenQuestionCreateEdit_8", "scm-ten-formplugin",
							new Object[0]),
					pre);
			questionAppendix.setText(str);
		} else {
			int count = 0;
			// The count is the number of comma-separated pieces: an empty path gives 0, and "a,b"
			// gives 2, shown as "<pre> attachments 2".
			if (!StringUtils.isEmpty(url)) {
				String[] answerUrlStr = url.trim().split(",");
				for (int i = 0; i < answerUrlStr.length; i++) {
					if (answerUrlStr[i] != null) {
						count++;
					}
				}
			}
			// A question with no attachments hides its panel the same way as the "&" case, so only
			// answers ever display a zero count from this branch.
			if (count == 0 && StringUtils.equals("promble", type)) {
				this.getView().setVisible(false, new String[] { "flexpanelap3" });
				return;
			}
			String str = String.format(ResManager.loadKDString("%1$s附件%2$s份", "TenQuestionCreateEdit_9",
					"scm-ten-formplugin", new Object[0]), pre, count);
			questionAppendix.setText(str);
		}

	}
}
