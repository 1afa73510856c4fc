<#ftl output_format="HTML">
<#-- Excel导出模板(html表格, 由TableToXls转成xls): 标题行, 列头行 params.headerKey, 数据列 params.entityKey -->
<#function text v key>
<#if v?is_date_like><#local s = v?datetime?string("yyyy-MM-dd HH:mm:ss")>
<#elseif v?is_number || v?is_boolean><#local s = v?c>
<#else><#local s = v?string></#if>
<#local dic = (params.dicMap[key])!{}>
<#return dic[s]!s>
</#function>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>${params.title!}</title>
</head>
<body>
<table>
<tr><th colspan="${(params.headerKey![])?size?c}">${params.title!}</th></tr>
<tr><#list params.headerKey![] as h><th>${h}</th></#list></tr>
<#list data![] as row>
<tr><#list params.entityKey![] as key><td>${text(row[key]!, key)}</td></#list></tr>
</#list>
</table>
</body>
</html>
