/*
 * Builds or extends a JSON text of cost adjustment detail rows in the form {"data": [[...], ...],
 * "index": [...]}. Each call takes one new id for t_cal_costadjust_detail and builds a 24-value
 * row whose positions follow indexStrs. It then either wraps that row in a new object that also
 * carries the index list, or appends it to the "data" array of the given text.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * @Description 成本调整明细JSON拼装
 * 格式如下：{"data": [[], []], "index": indexStrs}
 */
public class JSONDataHelper {

	/**
	 * Column names in row order: position i of every data row holds the value for indexStrs[i], so
	 * a reader can map a name to a position through this list.
	 */
	private static final String[] indexStrs = new String[] { "id", "seq", "sub_material", "costelement", "costsubelement",
			"sub_currency", "sub_adjustamt", "ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m",
			"ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y", "sub_material_id", "costelement_id",
			"costsubelement_id", "sub_currency_id" };

	/**
	 * 动态生成jsonstr 并填充对应的值
	 *
	 * @param jsonstr    为空时新生成，否则填入jsondata
	 * @param costParams 对应汇总维度的数据
	 * @param groupIndex 行号
	 */
	public static String JsonFieldData(String jsonstr, CostAdjustDetailParams costParams, int groupIndex) {
		// One id is taken per call, so every appended row gets its own id.
		long id = DBServiceHelper.genLongIds("t_cal_costadjust_detail", 1)[0];
		// Positions 2 (material) and 5 (currency) are always 0L, and seq is the caller's
		// groupIndex.
		Object[] detail = new Object[] { id, groupIndex, 0L, costParams.getCostElementId(), costParams.getCostSubElementId(),
				0L, costParams.getAdjustAmt(), costParams.getDdiff_g(), costParams.getDdiff_h(), costParams.getDdiff_k(),
				costParams.getDdiff_p(), costParams.getDdiff_q(), costParams.getDdiff_r(), costParams.getDdiff_m(),
				costParams.getDdiff_s(), costParams.getDdiff_t(), costParams.getDdiff_c(), costParams.getDdiff_x(),
				costParams.getDdiff_w(), costParams.getDdiff_y(), null, null, null, null };
		// *_id 列与对应的基础资料列取值相同
		detail[20] = detail[2];
		detail[21] = detail[3];
		detail[22] = detail[4];
		detail[23] = detail[5];
		// Only null starts a new object; any other text is parsed and must already hold a "data"
		// array.
		if (jsonstr == null) {
			JSONObject valJson = new JSONObject();
			JSONArray datas = new JSONArray();
			datas.add(detail);
			valJson.put("data", datas);
			// The index list is written only when the object is created; appended rows rely on the
			// index already in the text.
			valJson.put("index", JSON.toJSON(indexStrs));
			jsonstr = valJson.toJSONString();
		} else {
			// The whole text is parsed and serialized again on each call, so the cost grows with
			// the rows already stored.
			JSONObject vaJson = JSON.parseObject(jsonstr);
			JSONArray data = vaJson.getJSONArray("data");
			data.add(detail);
			jsonstr = vaJson.toJSONString();
		}
		return jsonstr;
	}
}
