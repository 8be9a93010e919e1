document.getElementById('version').setAttribute('data-loaded', 'home 0100');
