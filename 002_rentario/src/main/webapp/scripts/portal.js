// Posts the portal form with portal.action = the page's action token followed by the action.
function runAction(action) {
	var form = document.getElementById('portal');
	form.elements['portal.action'].value = document.getElementById('portal.token').value + action;
	form.submit();
}
// Links href="#" (the contact card's) only run their onclick: beside the page's <base> they would
// open the context root.
document.addEventListener('click', function(e) {
	if (e.target.closest && e.target.closest('a[href="#"]')) e.preventDefault();
});
// The portal's dialog, the dijit Dialog RentarioPortal_Dialog, kept inside the portal form so the
// fields of the page it shows are posted with the next action. openDDialog shows the page at url,
// openSDialog the given HTML; cClick closes it and the menu of overlib.
dojo.require('dijit.Dialog');
function portalDialog() {
	var d = dijit.byId('RentarioPortal_Dialog');
	if (!d) {
		d = new dijit.Dialog({ id: 'RentarioPortal_Dialog' });
		document.getElementById('portal').appendChild(d.domNode);
	}
	return d;
}
function openDDialog(caption, style, url) {
	var r = new XMLHttpRequest();
	r.open('GET', url, true);
	r.onload = function() {
		openSDialog(caption, r.responseText);
		portalDialog().containerNode.style.cssText = style;
	};
	r.send();
}
function openSDialog(caption, html) {
	var d = portalDialog();
	d.set('title', caption);
	d.set('content', html);
	d.containerNode.style.cssText = '';
	d.show();
}
function cClick() {
	var d = dijit.byId('RentarioPortal_Dialog'), menu = document.getElementById('overDiv');
	if (d) d.hide();
	if (menu) menu.style.display = 'none';
}
// overLIB's call as the contact card makes it, overlib(html, STICKY, NOCLOSE): the html in a box at
// the mouse, which closes when the mouse leaves it or on cClick.
var STICKY = 'STICKY', NOCLOSE = 'NOCLOSE';
function overlib(html) {
	var menu = document.getElementById('overDiv'), e = window.event;
	if (!menu) {
		menu = document.body.appendChild(document.createElement('div'));
		menu.id = 'overDiv';
		menu.className = 'portal-overlib';
		menu.onmouseleave = function() { menu.style.display = 'none'; };
	}
	menu.innerHTML = html;
	menu.style.left = (e ? e.pageX - 5 : 0) + 'px';
	menu.style.top = (e ? e.pageY - 5 : 0) + 'px';
	menu.style.display = 'block';
}
function imgTagFrom(src, align, style) {
	return '<img src="' + src + '" align="' + align + '" style="' + style + '">';
}
// Opens a content's file or page (the open script of its getURL).
function portal_open(url, target) {
	window.open(url, target);
}
// The name pickers of NmInput. The dialog lists the names matching what is typed, from nameslist.jsp
// (employees) or addrlist.jsp (contacts); a click on one puts its id into the hidden field
// nameDlgFName, the ids separated by ';', and the name into the list nameDlgViewElt beside it.
var nameDlgFName = null, nameDlgViewElt = null, nameDlgMulti = false;
function namesDialog(wid, field, type) { nameDialog(field, type, 'nameslist.jsp', true, 'Сотрудники'); }
function snameDialog(wid, field, type) { nameDialog(field, type, 'nameslist.jsp', false, 'Сотрудник'); }
function addrDialog(wid, field, type) { nameDialog(field, type, 'addrlist.jsp', true, 'Контрагенты'); }
function saddrDialog(wid, field, type) { nameDialog(field, type, 'addrlist.jsp', false, 'Контрагент'); }
function nameDialog(field, type, list, multi, caption) {
	var view = document.getElementById(field).nextSibling;
	view.id = field + '_view';
	nameDlgFName = field;
	nameDlgViewElt = view.id;
	nameDlgMulti = multi;
	openSDialog(caption, '<input id="portal-names-enter" autocomplete="off" placeholder="часть имени">'
		+ '<div id="portal-names-list" class="portal-names"></div>');
	var enter = document.getElementById('portal-names-enter'), names = document.getElementById('portal-names-list');
	enter.oninput = function() {
		if (enter.value.length < 2) return;
		var r = new XMLHttpRequest();
		r.open('GET', list + '?type=' + encodeURIComponent(type) + '&enter=' + encodeURIComponent(enter.value), true);
		r.onload = function() { names.innerHTML = r.responseText; };
		r.send();
	};
	names.onclick = function(e) {
		for (var li = e.target; li != names; li = li.parentNode)
			if (li.tagName == 'LI') {
				selectContact(li);
				if (!nameDlgMulti) cClick();
				return;
			}
	};
	enter.focus();
}
function selectContact(li) {
	var field = document.getElementById(nameDlgFName), view = document.getElementById(nameDlgViewElt);
	if (view.tagName == 'INPUT') {
		field.value = li.id;
		view.value = li.firstChild.textContent;
		return;
	}
	var ids = nameDlgMulti ? field.value.split(/[;,\s]+/).filter(function(id) { return id; }) : [];
	if (ids.indexOf(li.id) >= 0) return;
	ids.push(li.id);
	field.value = ids.join(';');
	var list = view.getElementsByTagName('ul')[0];
	if (!nameDlgMulti || !list.querySelector('li[id]')) list.innerHTML = '';
	list.appendChild(li.cloneNode(true));
}
