<#ftl output_format="XML">
<#-- PDF导出模板(xhtml): 列头取 params.headerKey, 列取 params.entityKey, 值按 params.dicMap 翻译 -->
<#function text v key>
<#if v?is_date_like><#local s = v?datetime?string("yyyy-MM-dd HH:mm:ss")>
<#elseif v?is_number || v?is_boolean><#local s = v?c>
<#else><#local s = v?string></#if>
<#local dic = (params.dicMap[key])!{}>
<#return dic[s]!s>
</#function>
<html xmlns="http://www.w3.org/1999/xhtml">
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8" />
<title>${params.title!}</title>
<style type="text/css">
body { font-size: 10pt; }
h1 { font-size: 16pt; text-align: center; }
table { width: 100%; border-collapse: collapse; }
th, td { border: 0.5pt solid #000000; padding: 3pt; }
th { background-color: #EEEEEE; }
</style>
</head>
<body>
<h1>${params.title!}</h1>
<table>
<thead>
<tr><#list params.headerKey![] as h><th>${h}</th></#list></tr>
</thead>
<tbody>
<#list data![] as row>
<tr><#list params.entityKey![] as key><td>${text(row[key]!, key)}</td></#list></tr>
</#list>
</tbody>
</table>
<#list params.svgFilePaths![] as p><#if p??><p><img src="${p}" /></p></#if></#list>
</body>
</html>
