// Posts the portal form with portal.action = the page's action token followed by the action.
function runAction(action) {
	var form = document.getElementById('portal');
	form.elements['portal.action'].value = document.getElementById('portal.token').value + action;
	form.submit();
}
// The portal's dialog: a box inside the portal form, so the fields of the page it shows are posted
// with the next action. openDDialog shows the page at url, openSDialog the given HTML.
function openDDialog(caption, style, url) {
	var r = new XMLHttpRequest();
	r.open('GET', url, true);
	r.onload = function() { openSDialog(caption, r.responseText); };
	r.send();
}
function openSDialog(caption, html) {
	var d = document.getElementById('portal-dialog');
	d.innerHTML = '<div class="portlet-title">' + caption + ' <a class="portlet-modes" href="javascript:cClick()">&times;</a></div>' + html;
	d.style.display = 'block';
}
function cClick() {
	document.getElementById('portal-dialog').style.display = 'none';
}
