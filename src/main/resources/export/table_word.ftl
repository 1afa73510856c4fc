<#ftl output_format="HTML">
<#-- Word导出模板(html, 存为.doc由Word打开): 列头取 params.headerKey, 列取 params.entityKey -->
<#function text v key>
<#if v?is_date_like><#local s = v?datetime?string("yyyy-MM-dd HH:mm:ss")>
<#elseif v?is_number || v?is_boolean><#local s = v?c>
<#else><#local s = v?string></#if>
<#local dic = (params.dicMap[key])!{}>
<#return dic[s]!s>
</#function>
<html xmlns:o="urn:schemas-microsoft-com:office:office" xmlns:w="urn:schemas-microsoft-com:office:word" xmlns="http://www.w3.org/TR/REC-html40">
<head>
<meta http-equiv="Content-Type" content="application/msword; charset=UTF-8">
<title>${params.title!}</title>
<!--[if gte mso 9]><xml><w:WordDocument><w:View>Print</w:View></w:WordDocument></xml><![endif]-->
<style>
table { border-collapse: collapse; }
th, td { border: solid windowtext .5pt; padding: 2pt 4pt; }
</style>
</head>
<body>
<h1 style="text-align:center">${params.title!}</h1>
<table>
<tr><#list params.headerKey![] as h><th>${h}</th></#list></tr>
<#list data![] as row>
<tr><#list params.entityKey![] as key><td>${text(row[key]!, key)}</td></#list></tr>
</#list>
</table>
</body>
</html>
